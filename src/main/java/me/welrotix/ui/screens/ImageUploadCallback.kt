/*
 * Handles the upload reply for one temporary bubble identified by tempId. A non-empty url makes
 * the bubble non-local with that url as content, records tempId in pendingIds and sends the url
 * over the WebSocket. A refused send undoes both changes.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

// 图片消息上传回调：本地气泡已先显示，上传成功后用真实 url 替换 content 字段，
// 并通过 WS 发 type=image 给对端；任一步失败都移除本地气泡并提示。
internal class ImageUploadCallback(
    val pendingIds: MutableList<Long>,
    val tempId: Long,
    val peerXinyuId: String,
    val messages: MutableState<List<ChatMessageItem>>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        // A null payload and a missing url both give an empty string, which counts as a failed
        // upload.
        val url = data?.optString("url").orEmpty()
        if (url.isNotEmpty()) {
            // Only the entry whose id equals tempId is replaced; every other message is kept
            // unchanged.
            messages.value = messages.value.map { if (it.id == tempId) it.copy(content = url, local = false) else it }
            // tempId is removed again if sendChat returns false, so it stays listed only after a
            // send was accepted.
            pendingIds += tempId
            val sent = WebSocketManager.getInstance().sendChat(peerXinyuId, "image", url)
            if (!sent) {
                pendingIds.remove(tempId)
                messages.value = messages.value.filterNot { it.id == tempId }
                AppNotice.error("发送失败，请重新登录")
            }
        } else {
            messages.value = messages.value.filterNot { it.id == tempId }
            AppNotice.error("图片上传失败")
        }
    }
    /**
     * The error code is not used; only msg is shown in the notice.
     */
    override fun onError(code: Int, msg: String) {
        messages.value = messages.value.filterNot { it.id == tempId }
        AppNotice.error("图片上传失败：$msg")
    }
}
