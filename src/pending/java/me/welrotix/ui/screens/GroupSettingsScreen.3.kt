package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.welrotix.business.GroupApi
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.theme.XinYuTheme

// This excerpt of the group settings screen holds the group action button, the name and
// announcement inputs, and the save and cancel buttons.
@Composable
private fun announcementField(draftAnnouncement: MutableState<String>) {
    AntdInput(
        value = draftAnnouncement.readText(),
        onValueChange = { draftAnnouncement.setAnnouncementText(it) },
        placeholder = "请输入群公告",
    )
}

@Composable
private fun nameField(draftName: MutableState<String>) {
    AntdInput(
        value = draftName.readText(),
        onValueChange = { draftName.setNameText(it) },
        placeholder = "请输入群名称",
    )
}

@Composable
private fun RowScope.saveButtonLabel(isSaving: MutableState<Boolean>) {
    // The label follows the saving flag and shows the in-progress text until the flag is set back
    // to false.
    Text(if (isSaving.isSaving()) "保存中…" else "保存", color = XinYuTheme.colors.primary)
}

@Composable
private fun saveGroupButton(
    conversationId: String,
    token: String,
    draftName: MutableState<String>,
    isSaving: MutableState<Boolean>,
    showConfirmAction: MutableState<Boolean>,
    showEditPopup: MutableState<Boolean>,
) {
    // The name is trimmed before the check and the request, so a name of only spaces is rejected
    // and surrounding spaces are never sent.
    TextButton(
        onClick = {
            val name = draftName.readText().trim()
            if (name.isEmpty()) {
                // Returning here before the flag is set means no request starts and the saving
                // flag stays false, so cancel stays enabled.
                AppNotice.error("群名称不能为空")
                return@TextButton
            }
            isSaving.setSaving(true)
            GroupApi.updateGroup(
                token,
                conversationId,
                name,
                null,
                null,
                SaveGroupCallback(
                    name = name,
                    isSaving = isSaving,
                    showConfirmAction = showConfirmAction,
                    showEditPopup = showEditPopup,
                ),
            )
        },
    ) { saveButtonLabel(isSaving) }
}

@Composable
private fun RowScope.cancelButtonLabel() {
    Text("取消", color = XinYuTheme.colors.fontLevel1)
}

@Composable
private fun cancelButton(showConfirmAction: MutableState<Boolean>, isSaving: MutableState<Boolean>) {
    // Cancel is disabled while a save is running, so this button cannot close the confirm dialog
    // during a request.
    TextButton(enabled = !isSaving.isSaving(), onClick = { showConfirmAction.setConfirmOpen(false) }) { cancelButtonLabel() }
}

// The receiver is the saving flag; the popup is only closed while nothing is being saved.
private fun MutableState<Boolean>.closeEditIfIdle(showEditPopup: MutableState<Boolean>) {
    if (!isSaving()) {
        showEditPopup.setEditOpen(false)
    }
}

/**
 * Same rule as closeEditIfIdle, applied to the confirm dialog: a dismiss during a save is ignored.
 */
private fun MutableState<Boolean>.closeConfirmIfIdle(showConfirmAction: MutableState<Boolean>) {
    if (!isSaving()) {
        showConfirmAction.setConfirmOpen(false)
    }
}

private fun LazyListScope.groupActionsItem(
    isOwner: Boolean,
    showDisbandAction: MutableState<Boolean>,
    showLeaveAction: MutableState<Boolean>,
) {
    item {
        Column(
            modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(16.dp),
        ) {
            // Owners get only the disband action and everyone else only the leave action, so
            // exactly one of the two flags can be set from this item.
            if (isOwner) {
                AntdButton(text = "解散群聊", onClick = { showDisbandAction.setDisbandOpen(true) }, type = AntdButtonType.Danger, block = true)
            } else {
                AntdButton(text = "退出群聊", onClick = { showLeaveAction.setLeaveOpen(true) }, type = AntdButtonType.Danger, block = true)
            }
        }
    }
}
