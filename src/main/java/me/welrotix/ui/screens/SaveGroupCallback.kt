/*
 * Handles the reply to a group-name save by changing three Compose flags it shares with the screen
 * and showing a notice. Success clears the saving flag and closes both the confirm and edit
 * dialogs. An error clears only the saving flag, so the edit dialog stays open for another try.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

/** 保存群名称：成功后关闭确认与编辑弹窗；失败只复位保存中状态 */
internal class SaveGroupCallback(
    private val name: String,
    private val isSaving: MutableState<Boolean>,
    private val showConfirmAction: MutableState<Boolean>,
    private val showEditPopup: MutableState<Boolean>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        isSaving.value = false
        showConfirmAction.value = false
        showEditPopup.value = false
        AppNotice.success("群名称已更新为「$name」")
    }

    override fun onError(code: Int, msg: String) {
        isSaving.value = false
        AppNotice.error(msg)
    }
}
