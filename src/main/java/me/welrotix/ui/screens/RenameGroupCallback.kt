/*
 * Handles the reply to renaming a group. Both outcomes reset saving. On success it closes the edit
 * dialog and sets groupName to the name captured at construction, without asking the server again.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class RenameGroupCallback(
    private val name: String,
    private val saving: MutableState<Boolean>,
    private val showEditName: MutableState<Boolean>,
    private val groupName: MutableState<String>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject) {
        saving.value = false
        showEditName.value = false
        groupName.value = name
        AppNotice.success("群名称已更新")
    }

    override fun onError(code: Int, msg: String) {
        saving.value = false
        AppNotice.error(msg)
    }
}
