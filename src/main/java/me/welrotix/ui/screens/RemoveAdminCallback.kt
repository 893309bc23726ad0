/*
 * Handles the reply to a remove-admin request by showing a notice, and on success it calls
 * loadGroupManage with the token, group number and the four state holders it was built with.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

class RemoveAdminCallback(
    private val token: String,
    private val groupNo: String,
    private val groupNameState: MutableState<String>,
    private val myRoleState: MutableState<String>,
    private val mutedAllState: MutableState<Boolean>,
    private val membersState: MutableState<List<GroupMemberItem>>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        AppNotice.success("已取消管理员")
        loadGroupManage(token, groupNo, groupNameState, myRoleState, mutedAllState, membersState)
    }

    /**
     * A failure only shows the message and leaves every state holder unchanged.
     */
    override fun onError(code: Int, msg: String) {
        AppNotice.error(msg)
    }
}
