/*
 * Listens on the shared WebSocket for group events and applies those that belong to one group to
 * the screen's Compose state. Events whose payload groupNo differs are dropped first. A dissolve
 * event shows a warning and calls onGroupClosed. Mute, update and admin events pass the detail
 * states to loadDetail and the member list to loadMembers. RemoveGroupListenerEffect unregisters
 * it.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.welrotix.business.WebSocketManager
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class GroupEventListener(
    private val groupNo: String,
    private val onGroupClosed: () -> Unit,
    private val token: String,
    private val groupName: MutableState<String>,
    private val groupAvatar: MutableState<String>,
    private val notice: MutableState<String>,
    private val ownerXinyuId: MutableState<String>,
    private val memberCount: MutableIntState,
    private val myRole: MutableState<String>,
    private val mutedAll: MutableState<Boolean>,
    private val members: MutableState<List<GroupMemberItem>>
) : WebSocketManager.SimpleWsListener() {
    override fun onGroupEvent(event: String, payload: JSONObject) {
        // Only react to events that concern this group
        if (payload.optString("groupNo") != groupNo) return
        // Event names not listed here fall through with no action.
        when (event) {
            "group_dissolved" -> {
                AppNotice.warn("群聊已解散")
                onGroupClosed()
            }

            "muted_changed", "group_updated", "admin_changed" -> {
                loadDetail(
                    token, groupNo, groupName, groupAvatar, notice,
                    ownerXinyuId, memberCount, myRole, mutedAll
                )
                loadMembers(token, groupNo, members)
            }
        }
    }
}
