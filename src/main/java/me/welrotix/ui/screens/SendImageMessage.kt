/*
 * Starts uploading a picked image, always as image/jpeg, for an optimistic message. Null bytes
 * mean the image couldn't be read, so the tempId message is removed at once.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.business.ImApi
import me.welrotix.ui.components.AppNotice

internal fun sendImageMessage(
    bytes: ByteArray?,
    token: String,
    fileName: String,
    messages: MutableState<List<GroupMessageItem>>,
    tempId: Long,
    groupNo: String,
) {
    if (bytes == null) {
        messages.value = messages.value.filter { it.id != tempId }
        AppNotice.error("图片读取失败")
        return
    }
    ImApi.uploadChatImage(token, bytes, fileName, "image/jpeg", SendImageCallback(groupNo, messages, tempId))
}
