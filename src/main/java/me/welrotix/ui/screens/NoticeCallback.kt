/*
 * Handles the reply to saving the group notice. Both outcomes reset saving. On success it also
 * closes the editor and writes the trimmed editInput into notice locally, without any reload.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class NoticeCallback(
    private val saving: MutableState<Boolean>,
    private val showEditNotice: MutableState<Boolean>,
    private val editInput: MutableState<String>,
    private val notice: MutableState<String>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject) {
        saving.value = false
        showEditNotice.value = false
        // editInput is read when the reply arrives, not when the request was sent.
        notice.value = editInput.value.trim()
        AppNotice.success("群公告已更新")
    }

    override fun onError(code: Int, msg: String) {
        saving.value = false
        AppNotice.error(msg)
    }
}
