/*
 * Handles the reply to inviting members into a group. On success it closes the invite dialog and
 * shows a notice. It then passes the member list to loadMembers and the detail states to
 * loadDetail, including memberCount.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class InviteMemberCallback(
    private val showInviteDialog: MutableState<Boolean>,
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
        showInviteDialog.value = false
        AppNotice.success("已邀请入群")
        loadMembers(token, groupNo, members)
        loadDetail(
            token, groupNo, groupName, groupAvatar, notice,
            ownerXinyuId, memberCount, myRole, mutedAll
        )
    }

    /**
     * On error the dialog is left open, because only the success path sets showInviteDialog to
     * false.
     */
    override fun onError(code: Int, msg: String) {
        AppNotice.error(msg)
    }
}
