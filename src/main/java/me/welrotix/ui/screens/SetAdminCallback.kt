/*
 * Handles the reply to a set-admin request by showing a notice, and on success it passes its
 * stored token, group number and four state holders to loadGroupManage.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

class SetAdminCallback(
    private val token: String,
    private val groupNo: String,
    private val groupNameState: MutableState<String>,
    private val myRoleState: MutableState<String>,
    private val mutedAllState: MutableState<Boolean>,
    private val membersState: MutableState<List<GroupMemberItem>>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject?) {
        AppNotice.success("已设为管理员")
        loadGroupManage(token, groupNo, groupNameState, myRoleState, mutedAllState, membersState)
    }

    /**
     * On error the message is shown and no state holder is written.
     */
    override fun onError(code: Int, msg: String) {
        AppNotice.error(msg)
    }
}
