/*
 * Handles the add-friend dialog's response by writing to Compose states shared with the screen.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice

import org.json.JSONObject

/** 好友申请回调：成功后关闭弹窗并提示，失败时按错误码提示。 */
internal class FriendRequestCallback(
    private val sending: MutableState<Boolean>,
    private val showRequestDialog: MutableState<Boolean>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        sending.value = false
        showRequestDialog.value = false
        AppNotice.success("申请已发送")
    }

    override fun onError(code: Int, msg: String) {
        // Both paths clear sending so the buttons enable again. On error the dialog stays open for
        // a retry; codes 2002 and 2003 get fixed text and other codes show msg.
        sending.value = false

        val message = when (code) {
            2002 -> "你们已经是好友了"
            2003 -> "无法添加该用户"
            else -> msg
        }
        AppNotice.error(message)
    }
}
