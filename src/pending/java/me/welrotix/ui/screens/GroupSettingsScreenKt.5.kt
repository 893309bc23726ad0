package me.welrotix.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.GroupApi
import me.welrotix.net.ApiClient
import me.welrotix.ui.theme.XinYuTheme

/**
 * Settings screen for one group. It loads the signed-in user, then the group detail, and shows
 * controls according to the user's role. The owner gets the group-wide controls. The owner and
 * admins get the per-member actions. Every server call reports back through callbacks that write
 * into the state holders below.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
fun GroupSettingsScreen(
    groupId: String,
    onBack: () -> Unit,
) {
    // Stays null until AuthStore resolves a user. Until then operatorId is empty, and no role
    // check below can pass.
    val currentUser = remember { mutableStateOf<UserProfile?>(null) }
    val detail = remember { mutableStateOf<GroupDetail?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val editName = remember { mutableStateOf("") }
    val memberList = remember { mutableStateOf<List<GroupMemberItem>>(emptyList()) }
    // Taken from the server's memberCount rather than from memberList.size, so the two can differ.
    val memberCount = remember { mutableIntStateOf(0) }
    val addMembers = remember { mutableStateOf<List<GroupMemberItem>>(emptyList()) }
    val addSelected = remember { mutableStateOf<List<String>>(emptyList()) }
    val inviteToken = remember { mutableStateOf<String?>(null) }
    val shareInviteToken = remember { mutableStateOf<String?>(null) }
    val loadingMute = remember { mutableStateOf(false) }
    val mutedByMe = remember { mutableStateOf<List<GroupMutedItem>>(emptyList()) }
    val announcementDraft = remember { mutableStateOf("") }
    val showAnnoList = remember { mutableStateOf(false) }
    val actionTarget = remember { mutableStateOf<GroupMemberItem?>(null) }
    val moveTarget = remember { mutableStateOf<GroupMemberItem?>(null) }
    val muteTarget = remember { mutableStateOf<GroupMemberItem?>(null) }
    // Raw text from the mute dialog. It is parsed only on confirm and is not cleared afterwards,
    // so the next mute dialog starts with the last value typed.
    val muteHours = remember { mutableStateOf("") }
    val transferTarget = remember { mutableStateOf<GroupMemberItem?>(null) }
    val showTransferDialog = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    fun loadDetail(operatorId: String) {
        if (loading.value) {
            loading.value = false
        }
        // The callbacks only ever write state. The layout below recomposes from the new values, so
        // there is no need to return anything here.
        GroupApi.getDetail(
            groupId,
            operatorId,
            object : ApiClient.ApiCallback<GroupDetail> {
                override fun onSuccess(data: GroupDetail) {
                    detail.value = data
                    loadError.value = null
                    // Both lists are replaced from the same server snapshot, and the pending
                    // selection is emptied so ids from an earlier snapshot cannot carry over.
                    addMembers.value = data.members
                    memberList.value = data.members
                    memberCount.value = data.memberCount
                    editName.value = data.name
                    // The share dialog further down opens whenever this is non-blank. A successful
                    // load that carries a token therefore shows that dialog. A blank server token
                    // falls back to shareInviteToken.
                    inviteToken.value =
                        if (data.inviteToken.isNullOrBlank()) {
                            shareInviteToken.value
                        } else {
                            data.inviteToken
                        }
                    addSelected.value = emptyList()
                }

                override fun onError(code: Int, message: String) {
                    loadError.value = message
                }
            },
        )
    }

    fun updateGroup(
        operatorId: String,
        nextName: String? = null,
        nextAvatarUrl: String? = null,
        nextAnnouncement: String? = null,
        nextForbidAll: Boolean? = null,
        nextJoinVerify: Boolean? = null,
        nextAllowInvite: Boolean? = null,
    ) {
        // The flag is cleared on both the success and the error path, so the "保存中" label and the
        // spinner cannot stay on after a reply.
        saving.value = true
        GroupApi.update(
            groupId,
            operatorId,
            nextName,
            nextAvatarUrl,
            nextAnnouncement,
            nextForbidAll,
            nextJoinVerify,
            nextAllowInvite,
            object : ApiClient.ApiCallback<GroupDetail?> {
                override fun onSuccess(data: GroupDetail?) {
                    saving.value = false
                    // There is no local patch on success. The full reload makes the screen show
                    // the server's stored values rather than the requested ones. The switches read
                    // from detail, so after a failed update they stay at their old position.
                    loadDetail(operatorId)
                }

                override fun onError(code: Int, message: String) {
                    saving.value = false
                    error.value = message
                }
            },
        )
    }

    fun doMove(target: GroupMemberItem) {
        // Empty when no user is loaded yet. The call is made anyway, with that empty id.
        val operatorId = currentUser.value?.xinyuId.orEmpty()
        GroupApi.removeMember(
            groupId,
            operatorId,
            target.xinyuId,
            object : ApiClient.ApiCallback<Unit> {
                override fun onSuccess(data: Unit) {
                    // The confirmation is closed only on success. On failure it stays open and the
                    // error text appears below.
                    setMoveTarget(moveTarget, null)
                    loadDetail(operatorId)
                }

                override fun onError(code: Int, message: String) {
                    error.value = message
                }
            },
        )
    }

    // Resolves the user once for each groupId. If a user is already held, no second lookup is
    // made.
    LaunchedEffect(groupId) {
        if (currentUser.value != null) return@LaunchedEffect
        AuthStore.ensureCurrentUser(object : ApiClient.ApiCallback<UserProfile?> {
            override fun onSuccess(data: UserProfile?) {
                currentUser.value = data
            }

            override fun onError(code: Int, message: String) {
                error.value = message
            }
        })
    }

    // Keyed on xinyuId so the detail fetch fires as soon as the user arrives, and again if the id
    // changes. A blank id waits for the next change.
    LaunchedEffect(groupId, currentUser.value?.xinyuId) {
        val operatorId = currentUser.value?.xinyuId
        if (operatorId.isNullOrBlank()) return@LaunchedEffect
        loadError.value = null
        loadDetail(operatorId)
    }

    // Keyed on the user's id, not xinyuId, because getMuted takes that id. A failure only clears
    // the loading flag and leaves the previous list in place.
    LaunchedEffect(groupId, currentUser.value?.id) {
        val userId = currentUser.value?.id
        if (userId.isNullOrBlank()) return@LaunchedEffect
        loadingMute.value = true
        GroupApi.getMuted(
            userId,
            object : ApiClient.ApiCallback<List<GroupMutedItem>> {
                override fun onSuccess(data: List<GroupMutedItem>) {
                    mutedByMe.value = data
                    loadingMute.value = false
                }

                override fun onError(code: Int, message: String) {
                    loadingMute.value = false
                }
            },
        )
    }

    // Recomputed on every composition from the current user. It is an empty string until the user
    // is known.
    val operatorId = currentUser.value?.xinyuId.orEmpty()
    // The title follows the live name field. If the loaded name is "A" and the owner types "B",
    // the title reads "群聊设置（B）" before saving. A blank field falls back to the loaded name, then
    // to "群聊".
    val groupName = editName.value.ifBlank { detail.value?.name ?: "群聊" }
    val announcement = detail.value?.announcement?.trim().orEmpty()
    val isOwner = detail.value?.ownerXinyuId == operatorId
    val isAdmin = detail.value?.adminXinyuIds?.contains(operatorId) == true
    // Group-wide settings (name, announcement, the three switches) belong to the owner only.
    // Admins can act only on individual members.
    val canManageGroup = isOwner
    val canManageAnyMember = isOwner || isAdmin
    val forbidAll = detail.value?.forbidAll == true
    val title =
        buildString {
            append("群聊设置")
            if (groupName.isNotBlank()) append("（$groupName）")
        }

    // While loading or after a failed load, only this panel is drawn. The early return also skips
    // every dialog below.
    if (loading.value || loadError.value != null) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(XinYuTheme.colors.surface)
                    .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (loading.value) {
                CircularProgressIndicator()
            } else {
                Text(
                    text = loadError.value ?: "加载群设置失败",
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 15.sp,
                    maxLines = 3,
                )
                // Retry has two paths. Without a usable xinyuId it resolves the user again before
                // fetching. Otherwise it clears the error and fetches again directly.
                TextButton(
                    onClick = {
                        val uid = currentUser.value?.xinyuId
                        if (uid.isNullOrBlank()) {
                            AuthStore.ensureCurrentUser(object : ApiClient.ApiCallback<UserProfile?> {
                                override fun onSuccess(data: UserProfile?) {
                                    currentUser.value = data
                                    loadError.value = null
                                    // If the resolved user has a blank xinyuId, no fetch starts.
                                    // The error is still cleared, so the panel shows the spinner
                                    // path or the content depending on loading.
                                    data?.xinyuId?.takeIf { it.isNotBlank() }?.let { loadDetail(it) }
                                }

                                override fun onError(codeParam: Int, messageParam: String) {
                                    loadError.value = messageParam
                                }
                            })
                        } else {
                            loadError.value = null
                            loadDetail(uid)
                        }
                    },
                ) { Text("重试", color = XinYuTheme.colors.info) }
                TextButton(onClick = onBack) { Text("返回", color = XinYuTheme.colors.info) }
            }
        }
        return
    }

    LazyColumn(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        item {
            Text(
                text = title,
                fontSize = 17.sp,
                color = XinYuTheme.colors.textPrimary,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
                // The rename row exists only for the owner. Admins and members never see it.
                if (canManageGroup) {
            item {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(text = "更改群名", fontSize = 16.sp, color = XinYuTheme.colors.textPrimary)
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextField(
                            value = editName.value,
                            onValueChange = { editName.value = it },
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            singleLine = true,
                            colors =
                                TextFieldDefaults.colors(
                                    focusedContainerColor = Color.Transparent,
                                    unfocusedContainerColor = Color.Transparent,
                                    focusedIndicatorColor = XinYuTheme.colors.divider,
                                    unfocusedIndicatorColor = XinYuTheme.colors.divider,
                                ),
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Sends only the name. Every other field goes as null, which updateGroup
                        // passes through unchanged. Leading and trailing spaces are trimmed first.
                        TextButton(
                            onClick = {
                                updateGroup(
                                    operatorId,
                                    nextName = editName.value.trim(),
                                )
                            },
                        ) { Text(if (saving.value) "保存中" else "保存") }
                    }
                }
            }
        }
        item {
            Text(
                text = "群公告",
                color = XinYuTheme.colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        item {
            Text(
                text = if (canManageGroup) "更多" else "公告",
                color = XinYuTheme.colors.info,
                fontSize = 15.sp,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // For non-owners the label reads "公告" and tapping it does nothing. For
                            // the owner, the draft is refilled from the saved text on every open,
                            // so unsaved edits from an earlier open are dropped.
                            if (canManageGroup) {
                                announcementDraft.value = announcement
                                showAnnoList.value = true
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                textAlign = TextAlign.Center,
            )
        }
        item {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("全员禁言", color = XinYuTheme.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // Disabled for non-owners, and the callback checks ownership again. This matters
                // because canManageGroup is captured per composition. The switch shows the server
                // value and only moves after the reload.
                Switch(
                    checked = forbidAll,
                    enabled = canManageGroup,
                    onCheckedChange = { v ->
                        if (!canManageGroup) return@Switch
                        updateGroup(operatorId, nextForbidAll = v)
                    },
                )
            }
        }
        item {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("加群验证", color = XinYuTheme.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = detail.value?.joinVerify == true,
                    enabled = canManageGroup,
                    onCheckedChange = { v ->
                        if (!canManageGroup) return@Switch
                        updateGroup(operatorId, nextJoinVerify = v)
                    },
                )
            }
        }
        item {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("允许成员邀请", color = XinYuTheme.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = detail.value?.allowInvite == true,
                    enabled = canManageGroup,
                    onCheckedChange = { v ->
                        if (!canManageGroup) return@Switch
                        updateGroup(operatorId, nextAllowInvite = v)
                    },
                )
            }
        }
        item {
            Text(
                text = "群成员",
                color = XinYuTheme.colors.textSecondary,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        item {
            // Each cell is 64dp wide plus 12dp end padding, so a row of four takes 4 × 76 = 304dp
            // plus the 16dp side padding.
            FlowRow(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), maxItemsInEachRow = 4) {
                memberList.value.forEach { member ->
                    Column(
                        modifier =
                            Modifier
                                .padding(end = 12.dp)
                                .width(64.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // A blank nickname falls back to xinyuId, the same rule the label below
                        // uses.
                        Avatar(
                            url = member.avatarUrl,
                            name = member.nickname.ifBlank { member.xinyuId },
                            modifier =
                                Modifier
                                    .size(56.dp)
                                    .then(
                                        if (canManageAnyMember) {
                                            // Tap and long-press both open the same action dialog.
                                            // The ripple is turned off. Plain members get no click
                                            // handler at all.
                                            Modifier.combinedClickable(
                                                indication = null,
                                                interactionSource = remember { MutableInteractionSource() },
                                                onClick = { actionTarget.value = member },
                                                onLongClick = { actionTarget.value = member },
                                            )
                                        } else {
                                            Modifier
                                        },
                                    ),
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = member.nickname.ifBlank { member.xinyuId },
                            color = XinYuTheme.colors.textPrimary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
        item {
            Spacer(modifier = Modifier.height(80.dp))
        }
    }

    // Both buttons and a dismiss clear the token, which closes the dialog. Copy puts only the raw
    // token on the clipboard, not the group name.
    if (!inviteToken.value.isNullOrBlank()) {
        AlertDialog(
            onDismissRequest = { inviteToken.value = null },
            title = { Text(text = "分享邀请链接") },
            text = {
                val addr = inviteToken.value.orEmpty()
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("群：$groupName", color = XinYuTheme.colors.textPrimary)
                    Text("链接 token：$addr", color = XinYuTheme.colors.textSecondary, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(inviteToken.value.orEmpty()))
                        inviteToken.value = null
                    },
                ) { Text("复制", color = XinYuTheme.colors.info) }
            },
            dismissButton = {
                TextButton(onClick = { inviteToken.value = null }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    // Ownership is checked again on each composition, so after a transfer and reload this dialog
    // cannot stay open for the former owner.
    if (showAnnoList.value && canManageGroup) {
        AlertDialog(
            onDismissRequest = { showAnnoList.value = false },
            title = { Text(text = "群公告") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the saved text above the editable draft, so the owner can compare the
                    // two before saving.
                    Text(text = announcement.ifBlank { "（空）" }, color = XinYuTheme.colors.textPrimary)
                    TextField(
                        value = announcementDraft.value,
                        onValueChange = { announcementDraft.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = false,
                    )
                    Text(text = "保存后可新增/修改公告", color = XinYuTheme.colors.textSecondary, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        updateGroup(operatorId, nextAnnouncement = announcementDraft.value.trim())
                        showAnnoList.value = false
                    },
                ) { Text("保存", color = XinYuTheme.colors.info) }
            },
            dismissButton = {
                TextButton(onClick = { showAnnoList.value = false }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    // Captured once so the callbacks below act on the member that was tapped, even if actionTarget
    // changes later.
    val actionMember = actionTarget.value
    if (actionMember != null && canManageAnyMember) {
        AlertDialog(
            onDismissRequest = { setActionTarget(actionTarget, null) },
            title = {
                Text(
                    "管理成员：${actionMember.nickname.ifBlank { actionMember.xinyuId }}",
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                )
            },
            text = {
                Column {
                    // Only the owner may change admin roles, and never the owner's own role.
                    if (isOwner && actionMember.role != "owner") {
                        Text(
                            text = if (actionMember.role == "admin") "取消管理员" else "设为管理员",
                            style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp),
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Read at click time, so the same entry promotes a member
                                        // and demotes an admin. A demoted admin is patched locally
                                        // to "member".
                                        val setAdmin = actionMember.role != "admin"
                                        GroupApi.setAdmin(
                                            groupId,
                                            operatorId,
                                            actionMember.xinyuId,
                                            setAdmin,
                                            object : ApiClient.ApiCallback<Unit> {
                                                override fun onSuccess(data: Unit) {
                                                    // The local patch updates the grid right away. The
                                                    // reload that follows then replaces the whole list
                                                    // with the server's copy.
                                                    memberList.value = memberList.value.map { m ->
                                                        if (m.xinyuId == actionMember.xinyuId) m.copy(role = if (setAdmin) "admin" else "member") else m
                                                    }
                                                    setActionTarget(actionTarget, null)
                                                    loadDetail(operatorId)
                                                }

                                                override fun onError(code: Int, message: String) {
                                                    error.value = message
                                                }
                                            },
                                        )
                                    }
                                    .padding(vertical = 12.dp),
                        )
                    }
                    Text(
                        text = if (actionMember.muted) "解除禁言" else "禁言",
                        style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp),
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Unmuting sends false with a duration of 0. Only the local
                                    // list is patched; there is no reload, so detail keeps its
                                    // older data until the next load.
                                    if (actionMember.muted) {
                                        GroupApi.muteMember(
                                            groupId,
                                            operatorId,
                                            actionMember.xinyuId,
                                            false,
                                            0,
                                            object : ApiClient.ApiCallback<Unit> {
                                                override fun onSuccess(data: Unit) {
                                                    setActionTarget(actionTarget, null)
                                                    memberList.value = memberList.value.map { m ->
                                                        if (m.xinyuId == actionMember.xinyuId) m.copy(muted = false) else m
                                                    }
                                                }

                                                override fun onError(code: Int, message: String) {
                                                    error.value = message
                                                }
                                            },
                                        )
                                    } else {
                                        // Muting asks for a duration in a separate dialog.
                                        setMuteTarget(muteTarget, actionMember)
                                    }
                                }
                                .padding(vertical = 12.dp),
                    )
                    Text(
                        text = "移出群聊",
                        style = TextStyle(color = Color(0xFFFF4D4F), fontSize = 15.sp),
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The action dialog closes before the removal confirmation
                                    // opens, so the two never show together.
                                    setActionTarget(actionTarget, null)
                                    setMoveTarget(moveTarget, actionMember)
                                }
                                .padding(vertical = 12.dp),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { setActionTarget(actionTarget, null) }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    val moving = moveTarget.value
    if (moving != null && canManageAnyMember) {
        AlertDialog(
            onDismissRequest = { setMoveTarget(moveTarget, null) },
            title = { Text("移出群聊") },
            text = {
                Text("确定将「${moving.nickname.ifBlank { moving.xinyuId }}」移出群聊吗？", fontSize = 14.sp)
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val target = moveTarget.value
                        if (target != null) doMove(target)
                    },
                ) { Text("移除", color = Color(0xFFFF453A)) }
            },
            dismissButton = {
                TextButton(onClick = { setMoveTarget(moveTarget, null) }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    val muteTargetValue = muteTarget.value
    if (muteTargetValue != null && canManageAnyMember) {
        AlertDialog(
            onDismissRequest = { setMuteTarget(muteTarget, null) },
            title = {
                Text(
                    text = "禁言「${muteTargetValue.nickname.ifEmpty { muteTargetValue.xinyuId }}」",
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                )
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    Text(text = "禁言时长（小时）", color = XinYuTheme.colors.textSecondary, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    TextField(
                        value = muteHours.value,
                        onValueChange = { muteHours.value = it },
                        singleLine = true,
                        placeholder = { Text("例如：1 / 3 / 8") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val target = muteTargetValue
                        val hours = muteHours.value.trim().toIntOrNull()
                        if (hours == null || hours <= 0) {
                            // Empty, non-numeric, decimal, zero or negative input stops here and
                            // leaves the dialog open. A valid "8" is sent as 8 × 3600 = 28800
                            // seconds.
                            error.value = "请输入有效的禁言小时数"
                            return@TextButton
                        }
                        val durationSeconds = hours * 3600
                        GroupApi.muteMember(
                            groupId,
                            operatorId,
                            target.xinyuId,
                            true,
                            durationSeconds,
                            object : ApiClient.ApiCallback<Unit> {
                                override fun onSuccess(data: Unit) {
                                    // Only the local list is marked muted, and the dialog closes
                                    // only on success. On failure it stays open with the error
                                    // shown.
                                    memberList.value = memberList.value.map { m -> if (m.xinyuId == target.xinyuId) m.copy(muted = true) else m }
                                    setMuteTarget(muteTarget, null)
                                }

                                override fun onError(code: Int, message: String) {
                                    error.value = message
                                }
                            },
                        )
                    },
                ) { Text("禁言", color = Color(0xFFFF9F0A)) }
            },
            dismissButton = {
                TextButton(onClick = { setMuteTarget(muteTarget, null) }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    if (showTransferDialog.value) {
        AlertDialog(
            onDismissRequest = { showTransferDialog.value = false },
            title = { Text(text = "转让群主") },
            text = {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(300.dp),
                ) {
                    // The current owner is left out, so ownership cannot be "transferred" to the
                    // owner. Tapping a name closes this list and opens the confirmation below.
                    items(memberList.value.filterNot { it.xinyuId == detail.value?.ownerXinyuId }) { m ->
                        Text(
                            text = m.nickname.ifBlank { m.xinyuId },
                            color = XinYuTheme.colors.textPrimary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    transferTarget.value = m
                                    showTransferDialog.value = false
                                }
                                .padding(12.dp),
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showTransferDialog.value = false }) { Text("关闭", color = XinYuTheme.colors.info) } },
        )
    }

    val transfer = transferTarget.value
    if (transfer != null) {
        AlertDialog(
            onDismissRequest = { transferTarget.value = null },
            title = { Text(text = "转让群主") },
            text = {
                Column {
                    Text(
                        text = "确定将群主转让给 ${transfer.nickname.ifBlank { transfer.xinyuId }} ？",
                        color = XinYuTheme.colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        GroupApi.transfer(
                            groupId,
                            operatorId,
                            transfer.xinyuId,
                            object : ApiClient.ApiCallback<GroupDetail?> {
                                // After the reload the operator is no longer the owner, so
                                // owner-only rows and dialogs drop out on the next composition.
                                override fun onSuccess(data: GroupDetail?) {
                                    transferTarget.value = null
                                    loadDetail(operatorId)
                                }

                                override fun onError(code: Int, message: String) {
                                    error.value = message
                                }
                            },
                        )
                    },
                ) { Text("确认", color = XinYuTheme.colors.info) }
            },
            dismissButton = {
                TextButton(onClick = { transferTarget.value = null }) { Text("取消", color = XinYuTheme.colors.info) }
            },
        )
    }

    // Shown only during updateGroup calls. The member actions and transfer do not set this flag.
    AnimatedVisibility(visible = saving.value) {
        CircularProgressIndicator(modifier = Modifier.padding(16.dp))
    }
    // Every failing action writes into this one message, and the latest failure replaces the
    // previous text.
    AnimatedVisibility(visible = error.value != null) {
        Text(
            text = error.value.orEmpty(),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontSize = 13.sp,
        )
    }
}

/**
 * These setters only assign the value. The three exist so each dialog state has a single named way
 * to be opened or closed.
 */
private fun setActionTarget(state: MutableState<GroupMemberItem?>, member: GroupMemberItem?) {
    state.value = member
}

private fun setMoveTarget(state: MutableState<GroupMemberItem?>, member: GroupMemberItem?) {
    state.value = member
}
