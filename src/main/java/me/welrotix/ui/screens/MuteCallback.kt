/*
 * Handles the reply to muting a member. Both outcomes clear muteTarget and manageTarget. On
 * success it shows a notice that embeds label and passes members to loadMembers, without touching
 * the group detail states.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class MuteCallback(
    private val label: String,
    private val muteTarget: MutableState<GroupMemberItem?>,
    private val manageTarget: MutableState<GroupMemberItem?>,
    private val token: String,
    private val groupNo: String,
    private val members: MutableState<List<GroupMemberItem>>
) : ApiClient.ApiCallback {
    override fun onSuccess(data: JSONObject) {
        muteTarget.value = null
        manageTarget.value = null
        // label is only display text and is inserted exactly as given.
        AppNotice.success("已禁言（$label）")
        loadMembers(token, groupNo, members)
    }

    override fun onError(code: Int, msg: String) {
        muteTarget.value = null
        manageTarget.value = null
        AppNotice.error(msg)
    }
}
