/*
 * Starts the upload for an image bubble that is already shown under tempId.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.business.ImApi
import me.welrotix.ui.components.AppNotice

fun sendImageMessageAction(
    bytes: ByteArray?,
    token: String,
    fileName: String,
    messages: MutableState<List<ChatMessageItem>>,
    tempId: Long,
    pendingIds: MutableList<Long>,
    peerXinyuId: String
) {
    // Null bytes mean the image could not be read, so the bubble is removed before any upload.
    if (bytes == null) {
        messages.value = messages.value.filterNot { it.id == tempId }
        AppNotice.error("图片读取失败")
        return
    }
    // The content type is always image/jpeg, whatever fileName says.
    ImApi.uploadChatImage(
        token, bytes,
        fileName,
        "image/jpeg",
        ImageUploadCallback(pendingIds, tempId, peerXinyuId, messages)
    )
}
