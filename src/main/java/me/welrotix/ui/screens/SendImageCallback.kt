/*
 * Handles the upload result for one optimistic image message identified by tempId. Any failure
 * removes that message and shows an error. Success puts the returned URL into its content, sends
 * the URL over the WebSocket, and then marks the message as no longer local.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class SendImageCallback(
    private val groupNo: String,
    private val messages: MutableState<List<GroupMessageItem>>,
    private val tempId: Long,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        val url = data?.optString("url").orEmpty()
        // A missing or empty url is treated as an upload failure.
        if (url.isEmpty()) {
            messages.value = messages.value.filter { it.id != tempId }
            AppNotice.error("图片上传失败")
            return
        }
        messages.value = messages.value.map { if (it.id == tempId) it.copy(content = url) else it }
        val sent = WebSocketManager.getInstance().sendGroupChat(groupNo, "image", url)
        if (!sent) {
            messages.value = messages.value.filter { it.id != tempId }
            AppNotice.error("发送失败，请重新登录")
            return
        }
        // Clearing local lets the row resolve the URL and open the viewer on tap.
        messages.value = messages.value.map { if (it.id == tempId) it.copy(local = false) else it }
    }
    override fun onError(code: Int, msg: String) {
        messages.value = messages.value.filter { it.id != tempId }
        AppNotice.error("图片上传失败：$msg")
    }
}
