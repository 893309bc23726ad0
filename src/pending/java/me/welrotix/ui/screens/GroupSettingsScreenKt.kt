package me.welrotix.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.welrotix.business.GroupApi
import me.welrotix.business.ImApi
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import org.json.JSONArray
import org.json.JSONObject

private fun groupSettingsScreenLambda2(groupNameDelegate: MutableState<String>): String = groupNameDelegate.value

private fun groupSettingsScreenLambda5(groupAvatarDelegate: MutableState<String>): String = groupAvatarDelegate.value

private fun groupSettingsScreenLambda8(noticeDelegate: MutableState<String>): String = noticeDelegate.value

private fun groupSettingsScreenLambda11(ownerXinyuIdDelegate: MutableState<String>): String = ownerXinyuIdDelegate.value

private fun groupSettingsScreenLambda14(memberCountDelegate: MutableIntState): Int = memberCountDelegate.intValue

private fun groupSettingsScreenLambda20(membersDelegate: MutableState<List<GroupMemberItem>>): List<GroupMemberItem> =
    membersDelegate.value

private fun groupSettingsScreenLambda23(state: MutableState<Boolean>): Boolean = state.value

internal fun groupSettingsScreenLambda24(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun groupSettingsScreenLambda26(state: MutableState<Boolean>): Boolean = state.value

internal fun groupSettingsScreenLambda27(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun groupSettingsScreenLambda29(state: MutableState<String>): String = state.value

private fun groupSettingsScreenLambda32(state: MutableState<Boolean>): Boolean = state.value

internal fun groupSettingsScreenLambda33(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun groupSettingsScreenLambda35(state: MutableState<Boolean>): Boolean = state.value

private fun groupSettingsScreenLambda36(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun groupSettingsScreenLambda38(state: MutableState<Bitmap?>): Bitmap? = state.value

private fun groupSettingsScreenLambda41(state: MutableState<Boolean>): Boolean = state.value

internal fun groupSettingsScreenLambda42(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun groupSettingsScreenLambda44(friendsDelegate: MutableState<List<FriendItem>>): List<FriendItem> =
    friendsDelegate.value

private fun groupSettingsScreenLambda47(state: MutableState<Set<String>>): Set<String> = state.value

private fun groupSettingsScreenLambda50(state: MutableState<GroupMemberItem?>): GroupMemberItem? = state.value

private fun groupSettingsScreenLambda53(state: MutableState<GroupMemberItem?>): GroupMemberItem? = state.value

private fun groupSettingsScreenLambda56(state: MutableState<GroupMemberItem?>): GroupMemberItem? = state.value

private fun groupSettingsScreenLambda59(mutedAllDelegate: MutableState<Boolean>): Boolean = mutedAllDelegate.value

private fun groupSettingsScreenLambda62(state: MutableState<Boolean>): Boolean = state.value

private fun groupSettingsScreenLambda65(state: MutableState<Boolean>): Boolean = state.value

internal fun groupSettingsScreenLambda70Lambda69(
    groupId: String,
    onBack: () -> Unit,
    token: String,
    groupNameDelegate: MutableState<String>,
    groupAvatarDelegate: MutableState<String>,
    noticeDelegate: MutableState<String>,
    ownerXinyuIdDelegate: MutableState<String>,
    memberCountDelegate: MutableIntState,
    myRoleDelegate: MutableState<String>,
    mutedAllDelegate: MutableState<Boolean>,
    operationLoadingDelegate: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope,
): DisposableEffectResult {
    val listener = GroupSettingsListener(
        groupId = groupId,
        onBack = onBack,
        token = token,
        groupNameDelegate = groupNameDelegate,
        groupAvatarDelegate = groupAvatarDelegate,
        noticeDelegate = noticeDelegate,
        ownerXinyuIdDelegate = ownerXinyuIdDelegate,
        memberCountDelegate = memberCountDelegate,
        myRoleDelegate = myRoleDelegate,
        mutedAllDelegate = mutedAllDelegate,
        operationLoadingDelegate = operationLoadingDelegate
    )
    // Registration happens once per effect run, and each run pairs its own listener with its own
    // removal.
    WebSocketManager.getInstance().addListener(listener)
    // The exact listener instance added above must be removed here; otherwise socket events would
    // keep writing into the state of a screen that has left composition.
    return disposableEffectScope.onDispose {
        WebSocketManager.getInstance().removeListener(listener)
    }
}

internal fun groupSettingsScreenLambda72Lambda71(
    scope: CoroutineScope,
    context: Context,
    token: String,
    groupId: String,
    operationLoadingDelegate: MutableState<Boolean>,
    uri: Uri?,
) {
    // A null uri means the picker returned nothing, so no upload starts and the loading state is
    // left untouched.
    if (uri == null) return
    // The avatar update runs on the IO dispatcher, off the main thread.
    scope.launch(Dispatchers.IO) {
        performUpdateAvatar(context, uri, token, groupId, operationLoadingDelegate)
    }
}

internal fun groupSettingsScreenLambda117Lambda116Lambda115(
    canOperate: Boolean,
    pickAvatarLauncher: ManagedActivityResultLauncher<String, Uri?>,
    groupAvatarDelegate: MutableState<String>,
    groupNameDelegate: MutableState<String>,
    groupId: String,
    onBack: () -> Unit,
    noticeDelegate: MutableState<String>,
    showEditNameDelegate: MutableState<Boolean>,
    clipboardManager: ClipboardManager,
    showEditNoticeDelegate: MutableState<Boolean>,
    showCategorySheetDelegate: MutableState<Boolean>,
    showQrDialogDelegate: MutableState<Boolean>,
    token: String,
    memberCountDelegate: MutableIntState,
    myRoleDelegate: MutableState<String>,
    friendsDelegate: MutableState<List<FriendItem>>,
    showInviteSheetDelegate: MutableState<Boolean>,
    membersDelegate: MutableState<List<GroupMemberItem>>,
    myXinyuId: String,
    selectedMemberDelegate: MutableState<GroupMemberItem?>,
    showMemberMenuDelegate: MutableState<Boolean>,
    isMuted: Boolean,
    mutedAllDelegate: MutableState<Boolean>,
    operationLoadingDelegate: MutableState<Boolean>,
    lazyListScope: LazyListScope,
): Unit {
    // Item keys must stay unique and stable within this list so Compose can keep each section's
    // state across recompositions; the order of these calls is the on-screen order.
    lazyListScope.item("header") {
        groupSettingsScreenLambda117116115Lambda79(canOperate, pickAvatarLauncher, groupAvatarDelegate, groupNameDelegate, groupId, this)
    }
    lazyListScope.item("rows") {
        groupSettingsScreenLambda117116115Lambda93(canOperate, onBack, groupNameDelegate, noticeDelegate, showEditNameDelegate, groupId, clipboardManager, showEditNoticeDelegate, showCategorySheetDelegate, showQrDialogDelegate, this)
    }
    lazyListScope.item("members_header") {
        groupSettingsScreenLambda117116115Lambda98(token, memberCountDelegate, myRoleDelegate, friendsDelegate, showInviteSheetDelegate, this)
    }
    lazyListScope.item("members_grid") {
        groupSettingsScreenLambda117116115Lambda108(membersDelegate, myXinyuId, selectedMemberDelegate, showMemberMenuDelegate, this)
    }
    lazyListScope.item("actions") {
        groupSettingsScreenLambda117116115Lambda114(isMuted, mutedAllDelegate, operationLoadingDelegate, this)
    }
    return Unit
}
