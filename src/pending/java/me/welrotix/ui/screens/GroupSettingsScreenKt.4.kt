package me.welrotix.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.GroupApi
import me.welrotix.net.ApiClient
import me.welrotix.ui.theme.XinYuTheme

@Composable
private fun SaveGroupButton(
    groupId: String,
    ownerId: String,
    saving: MutableState<Boolean>,
    groupName: MutableState<String>,
    currentName: MutableState<String>,
    editShown: MutableState<Boolean>,
) {
    // Keyed only on groupId and ownerId. The captured MutableState objects are read when clicked,
    // so the lambda sends the latest typed name without being rebuilt on each keystroke.
    val onSave = remember(groupId, ownerId) {
        {
            saving.setSaving(true)
            GroupApi.updateGroup(
                groupId, ownerId, null,
                groupName.getGroupName().trim(),
                null,
                object : ApiClient.ApiCallback {
                    // On success the dialog closes and the trimmed name becomes the current name.
                    override fun onSuccess() {
                        saving.setSaving(false)
                        currentName.value = groupName.getGroupName().trim()
                        editShown.value = false
                    }
                    // Both failure overloads clear the saving flag so the label and Close button
                    // recover. editShown stays true, so the user can retry.
                    override fun onFailed(error: String) { saving.setSaving(false) }
                    override fun onFailed() { saving.setSaving(false) }
                },
            )
        }
    }
    TextButton(onClick = onSave) {
        SaveButtonLabel(saving)
    }
}

@Composable
private fun CloseButton(dialogShown: MutableState<Boolean>, saving: MutableState<Boolean>) {
    val onClick = remember { { dialogShown.setDialogShown(false) } }
    // Close is disabled while a save is in flight, so the dialog can't be dismissed mid-request.
    TextButton(onClick = onClick, enabled = !saving.isSaving()) { Text("关闭") }
}

@Composable
private fun PickerButton(pickerShown: MutableState<Boolean>) {
    val onClose = remember { { pickerShown.setPickerShown(false) } }
    TextButton(onClick = onClose) { Text("完成") }
}

@Composable
private fun QrCodeColumn(qrCode: MutableState<Bitmap?>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val bmp = qrCode.getQrCode()
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "群二维码",
                modifier = Modifier.size(220.dp),
            )
        } else {
            // An empty 220dp box holds the image's space while the QR bitmap is null, so the
            // caption doesn't jump when it arrives.
            Box(Modifier.size(220.dp))
        }
        Spacer(Modifier.height(8.dp))
        Text("扫一扫二维码即可加入群聊", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp))
    }
}

@Composable
private fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    Text(if (saving.isSaving()) "保存中…" else "保存", color = XinYuTheme.colors.primary)
}

private fun MutableState<String>.groupNameChanged(text: String) {
    value = text
}

private fun MutableState<Boolean>.closeInvite() {
    value = false
}

@Composable
private fun InviteText(selectedFriends: MutableState<Set<String>>) {
    Text("邀请好友（已选 ${selectedFriends.getSelectedFriends().size} 人）",
        style = TextStyle(fontSize = 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium))
}
