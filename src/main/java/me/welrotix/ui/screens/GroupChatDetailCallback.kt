/*
 * Applies a group-detail response to screen state: a non-empty name replaces the title, while the
 * role is written on every success. Errors leave both states untouched.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import org.json.JSONObject

internal class GroupChatDetailCallback(
    private val titleState: MutableState<String>,
    private val myRoleState: MutableState<String>,
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        val name = data?.optString("name").orEmpty()
        if (name.isNotEmpty()) {
            titleState.value = name
        }
        // Missing data or field resets the role to "".
        myRoleState.value = data?.optString("myRole").orEmpty()
    }

    override fun onError(code: Int, msg: String) {}
}
