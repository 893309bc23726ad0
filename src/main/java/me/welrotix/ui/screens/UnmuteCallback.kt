/*
 * Handles the reply to unmuting a member. Both outcomes clear manageTarget. On success it shows a
 * notice and passes members to loadMembers, leaving the group detail states untouched, unlike the
 * admin callback.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class UnmuteCallback(
    private val manageTarget: MutableState<GroupMemberItem?>,
    private val token: String,
    private val groupNo: String,
    private val members: MutableState<List<GroupMemberItem>>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject) {
        manageTarget.value = null
        AppNotice.success("已解除禁言")
        loadMembers(token, groupNo, members)
    }

    override fun onError(code: Int, msg: String) {
        manageTarget.value = null
        AppNotice.error(msg)
    }
}
