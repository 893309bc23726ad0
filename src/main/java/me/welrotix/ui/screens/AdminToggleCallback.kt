/*
 * Handles the server reply to a request that grants or removes admin rights for a group member,
 * and drives the Compose state that the screen observes. Both outcomes clear manageTarget. On
 * success it also shows a message, then passes the member-list state to loadMembers and the group
 * detail states to loadDetail.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class AdminToggleCallback(
    private val toAdmin: Boolean,
    private val manageTarget: MutableState<GroupMemberItem?>,
    private val token: String,
    private val groupNo: String,
    private val members: MutableState<List<GroupMemberItem>>,
    private val groupName: MutableState<String>,
    private val groupAvatar: MutableState<String>,
    private val notice: MutableState<String>,
    private val ownerXinyuId: MutableState<String>,
    private val memberCount: MutableIntState,
    private val myRole: MutableState<String>,
    private val mutedAll: MutableState<Boolean>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject) {
        manageTarget.value = null
        // toAdmin only picks the wording, so the same callback serves both granting and removing
        // admin rights.
        AppNotice.success(if (toAdmin) "已设为管理员" else "已取消管理员")
        loadMembers(token, groupNo, members)
        loadDetail(
            token, groupNo, groupName, groupAvatar, notice,
            ownerXinyuId, memberCount, myRole, mutedAll
        )
    }

    override fun onError(code: Int, msg: String) {
        manageTarget.value = null
        AppNotice.error(msg)
    }
}
