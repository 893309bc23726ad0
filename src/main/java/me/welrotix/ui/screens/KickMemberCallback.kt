/*
 * Handles the reply to removing a member from a group. Both outcomes clear kickTarget. On success
 * it also shows a notice, then passes members to loadMembers and the group detail states,
 * including memberCount, to loadDetail.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class KickMemberCallback(
    private val kickTarget: MutableState<GroupMemberItem?>,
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
        kickTarget.value = null
        AppNotice.success("已移出群聊")
        loadMembers(token, groupNo, members)
        loadDetail(
            token, groupNo, groupName, groupAvatar, notice,
            ownerXinyuId, memberCount, myRole, mutedAll
        )
    }

    /**
     * Clearing kickTarget on error as well means a failed kick does not leave the target set.
     */
    override fun onError(code: Int, msg: String) {
        kickTarget.value = null
        AppNotice.error(msg)
    }
}
