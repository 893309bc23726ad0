package me.welrotix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.GroupApi
import me.welrotix.ui.theme.XinYuTheme

// Composables and helpers of GroupSettingsScreen that render the mute-duration options,
// the mute and kick confirmation dialogs and the leave-group button.
//
// State setters used here, declared with GroupSettingsScreen:
//   private fun setDialogVisible(state: MutableState<Boolean>, visible: Boolean)
//   fun setKickTarget(state: MutableState<GroupMemberItem?>, item: GroupMemberItem?)
//   fun setMuteTarget(state: MutableState<GroupMemberItem?>, item: GroupMemberItem?)
@Composable
private fun MuteDurationOptions(
    muteOptions: List<Pair<Int, String>>,
    groupId: String,
    xinyuId: String,
    selectedMember: GroupMemberItem,
    showMuteDialog: MutableState<GroupMemberItem?>,
    showSuccessDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each pair is (minutes, label), giving one row per option. An empty list renders an empty
        // column.
        for ((minutes, label) in muteOptions) {
            // Keys cover every value the handler captures, so a changed member, option or group
            // rebuilds it. The MutableState holders are not keys, so the handler keeps the holders
            // it first captured until a key changes.
            val onClick = remember(groupId, xinyuId, selectedMember, minutes, label) {
                {
                    muteMemberFor(
                        groupId = groupId,
                        xinyuId = xinyuId,
                        selectedMember = selectedMember,
                        minutes = minutes,
                        label = label,
                        showMuteDialog = showMuteDialog,
                        showSuccessDialog = showSuccessDialog,
                        successMessage = successMessage
                    )
                }
            }
            // clickable sits before padding, so the 12dp vertical padding is part of the touch
            // area.
            Text(
                text = label,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(vertical = 12.dp),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 15.sp
                )
            )
        }
    }
}

private fun muteMemberFor(
    groupId: String,
    xinyuId: String,
    selectedMember: GroupMemberItem,
    minutes: Int,
    label: String,
    showMuteDialog: MutableState<GroupMemberItem?>,
    showSuccessDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>
) {
    // The flag true requests a mute for the chosen minutes. The dialog and success state are
    // changed only by MuteMemberCallback.
    GroupApi.muteMember(
        groupId,
        xinyuId,
        selectedMember.xinyuId,
        true,
        minutes,
        MuteMemberCallback(
            label = label,
            showMuteDialog = showMuteDialog,
            showSuccessDialog = showSuccessDialog,
            groupId = groupId,
            xinyuId = xinyuId,
            successMessage = successMessage
        )
    )
}

@Composable
private fun CancelMuteButton(
    showMuteDialog: MutableState<GroupMemberItem?>
) {
    // No keys, so this lambda is built once and keeps the first showMuteDialog holder for as long
    // as this button stays in composition.
    TextButton(onClick = remember { { clearMuteTarget(showMuteDialog) } }) {}
}

/**
 * Null clears the member held in the mute dialog state.
 */
private fun clearMuteTarget(showMuteDialog: MutableState<GroupMemberItem?>) {
    setMuteTarget(showMuteDialog, null)
}

private fun clearKickTarget(showKickDialog: MutableState<GroupMemberItem?>) {
    setKickTarget(showKickDialog, null)
}

@Composable
private fun KickConfirmText(selectedMember: GroupMemberItem) {
    // A member with an empty nickname is shown by xinyuId instead.
    Text(
        "确定将「${selectedMember.nickname.ifEmpty { selectedMember.xinyuId }}」移出群聊吗？"
    )
}

@Composable
private fun KickMemberButton(
    groupId: String,
    xinyuId: String,
    selectedMember: GroupMemberItem,
    showKickDialog: MutableState<GroupMemberItem?>,
    kickLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showMuteDialog: MutableState<GroupMemberItem?>,
    showSuccessDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    memberCount: MutableIntState,
    loadMembers: MutableState<List<GroupMemberItem>>,
    isLoading: MutableState<Boolean>
) {
    // Keyed on the ids and the member only. The state holders and memberCount are captured from
    // the first composition with these keys.
    val onClick = remember(groupId, xinyuId, selectedMember) {
        {
            kickMemberFor(
                groupId = groupId,
                xinyuId = xinyuId,
                selectedMember = selectedMember,
                showKickDialog = showKickDialog,
                kickLoading = kickLoading,
                errorMessage = errorMessage,
                showMuteDialog = showMuteDialog,
                showSuccessDialog = showSuccessDialog,
                successMessage = successMessage,
                memberCount = memberCount,
                loadMembers = loadMembers,
                isLoading = isLoading
            )
        }
    }
    TextButton(onClick = onClick) {}
}

private fun kickMemberFor(
    groupId: String,
    xinyuId: String,
    selectedMember: GroupMemberItem,
    showKickDialog: MutableState<GroupMemberItem?>,
    kickLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    showMuteDialog: MutableState<GroupMemberItem?>,
    showSuccessDialog: MutableState<Boolean>,
    successMessage: MutableState<String?>,
    memberCount: MutableIntState,
    loadMembers: MutableState<List<GroupMemberItem>>,
    isLoading: MutableState<Boolean>
) {
    // The request returns at once. Loading, error, count and member-list updates happen only in
    // KickMemberCallback.
    GroupApi.kickMember(
        groupId,
        xinyuId,
        selectedMember.xinyuId,
        KickMemberCallback(
            showKickDialog = showKickDialog,
            groupId = groupId,
            xinyuId = xinyuId,
            kickLoading = kickLoading,
            errorMessage = errorMessage,
            showMuteDialog = showMuteDialog,
            showSuccessDialog = showSuccessDialog,
            successMessage = successMessage,
            memberCount = memberCount,
            loadMembers = loadMembers,
            isLoading = isLoading
        )
    )
}

@Composable
private fun CancelKickButton(
    showKickDialog: MutableState<GroupMemberItem?>
) {
    // No keys, so this lambda is built once and keeps the first showKickDialog holder for as long
    // as this button stays in composition.
    TextButton(onClick = remember { { clearKickTargetOnCancel(showKickDialog) } }) {}
}

/**
 * Null clears the member held in the kick dialog state.
 */
private fun clearKickTargetOnCancel(showKickDialog: MutableState<GroupMemberItem?>) {
    setKickTarget(showKickDialog, null)
}

private fun hideDialog(showSuccessDialog: MutableState<Boolean>) {
    setDialogVisible(showSuccessDialog, false)
}

@Composable
private fun LeaveGroupButton(
    groupId: String,
    xinyuId: String,
    onLeave: () -> Unit
) {
    // onLeave is a key, so passing a new lambda instance on recomposition rebuilds this handler.
    val onClick = remember(groupId, xinyuId, onLeave) {
        { leaveGroup(groupId, xinyuId, onLeave) }
    }
    TextButton(onClick = onClick) {}
}

private fun leaveGroup(
    groupId: String,
    xinyuId: String,
    onLeave: () -> Unit
) {
    GroupApi.leaveGroup(
        groupId,
        xinyuId,
        LeaveGroupCallback(onLeave = onLeave)
    )
}
