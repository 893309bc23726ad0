/*
 * Turns a mute result into dialog state. Success clears showMuteDialog, which closes that dialog,
 * and opens the success dialog. Failure only shows a notice.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

/** 禁言结果：成功关闭禁言弹窗并显示成功提示（含时长 label）；失败提示错误 */
internal class MuteMemberCallback(
    private val label: String,
    private val showMuteDialog: MutableState<GroupMemberItem?>,
    private val showSuccessDialog: MutableState<Boolean>,
    private val token: String,
    private val groupNo: String,
    private val successMessage: MutableState<String?>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        showMuteDialog.value = null
        // label is inserted as given, so "1小时" gives "已禁言（1小时）".
        successMessage.value = "已禁言（$label）"
        showSuccessDialog.value = true
    }

    override fun onError(code: Int, msg: String) {
        AppNotice.error(msg)
    }
}
