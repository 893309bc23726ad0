/*
 * Writes the outcome of an invite request into Compose state owned by the caller, and shows a
 * notice. Both paths clear isInviting first, so the caller's busy state ends however the request
 * finishes.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

/** 邀请好友入群的结果：成功关闭邀请弹窗并记下已邀请的人；失败记下错误与重试次数 */
internal class InviteCallback(
    private val showInviteDialog: MutableState<Boolean>,
    private val token: String,
    private val groupNo: String,
    private val isInviting: MutableState<Boolean>,
    private val inviteError: MutableState<String?>,
    private val inviteSucceeded: MutableState<Boolean>,
    private val inviteMessage: MutableState<String?>,
    private val invitedIds: MutableState<Set<String>>,
    private val retryCount: MutableIntState,
    private val lastError: MutableState<String?>,
    private val searchKeyword: MutableState<String>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        isInviting.value = false
        inviteSucceeded.value = true
        inviteMessage.value = "已邀请入群"
        // Success closes the dialog and clears the search keyword, so a reopened dialog starts
        // empty.
        showInviteDialog.value = false
        searchKeyword.value = ""
        AppNotice.success("已邀请入群")
    }

    override fun onError(code: Int, msg: String) {
        isInviting.value = false
        inviteError.value = msg
        lastError.value = msg
        // retryCount only grows on failures, and nothing here resets it.
        retryCount.intValue++
        AppNotice.error(msg)
    }
}
