/*
 * Keeps one group chat screen in sync with WebSocket pushes, filtering messages, recalls and group
 * events by group number and mutating shared Compose states. Incoming messages are prepended, so
 * the list runs newest-first with index 0 at the bottom. Acks and refused sends resolve the
 * outgoing placeholder at the list's far end. Recalls blank a message in place through
 * markRecalled. Group events update the title or the mute notice, or leave the screen.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.welrotix.business.WebSocketManager
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class GroupChatListener(
    private val groupNo: String,
    private val myXinyuId: String,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val messagesState: MutableState<List<GroupMessageItem>>,
    private val viewingMessageState: MutableState<GroupMessageItem?>,
    private val showRecallDialogState: MutableState<Boolean>,
    private val sendErrorState: MutableState<String>,
    private val onBack: () -> Unit,
    private val titleState: MutableState<String>,
) : WebSocketManager.SimpleWsListener() {
    override fun onGroupChatMessage(msg: JSONObject) {
        if (msg.optString("groupNo") != groupNo) return
        val senderId = msg.optString("from")
        // The caller's own messages are skipped; their sends are reconciled through onAck instead.
        if (senderId == myXinyuId) return
        // This is measured before prepending. If the first or second item is visible, the view
        // follows the new message to index 0; otherwise the scroll position stays.
        val isNearBottom = listState.firstVisibleItemIndex <= 1
        messagesState.value = listOf(
            GroupMessageItem(
                id = msg.optLong("id"),
                fromXinyuId = senderId,
                fromNickname = msg.optString("fromNickname"),
                fromAvatarUrl = msg.optString("fromAvatarUrl"),
                msgType = msg.optString("msgType"),
                content = msg.optString("content"),
                createdAt = msg.optLong("createdAt"),
                senderRole = msg.optString("senderRole"),
            ),
        ) + messagesState.value
        if (isNearBottom) {
            scope.launch { listState.animateScrollToItem(0) }
        }
    }

    override fun onAck(ack: JSONObject) {
        // Acks come in send order, so the oldest message still sending takes the server's id.
        val pending = messagesState.value.lastOrNull { it.sending && !it.local } ?: return
        // The identity match (===) replaces only that instance, even if another item is
        // structurally equal.
        messagesState.value = messagesState.value.map { if (it === pending) it.copy(id = ack.optLong("id"), sending = false) else it }
    }

    override fun onGroupRecall(recallGroupNo: String, msgId: Long) {
        if (recallGroupNo != groupNo) return
        markRecalled(viewingMessageState, showRecallDialogState, messagesState, msgId)
    }

    override fun onServerError(code: Int, msg: String) {
        // Code 3006 drops the pending outgoing placeholder and keeps the text in sendErrorState.
        // Every other code only raises a global error notice.
        if (code == 3006) {
            // The refused message never reached the group, so its placeholder goes.
            messagesState.value.lastOrNull { it.sending && !it.local }?.let { messagesState.value = messagesState.value - it }
            sendErrorState.value = msg
        } else AppNotice.error(msg)
    }

    override fun onGroupEvent(event: String, payload: JSONObject) {
        if (payload.optString("groupNo") != groupNo) return
        when (event) {
            "group_updated" -> payload.optString("name").takeIf { it.isNotEmpty() }?.let { titleState.value = it }
            "muted_changed" -> {
                if (payload.optString("targetXinyuId") == myXinyuId) {
                    val muted = payload.optBoolean("muted")
                    // Muting stores a fixed notice in sendErrorState; unmuting clears it, which
                    // also wipes any earlier send error.
                    sendErrorState.value = if (muted) "你已被禁言" else ""
                    if (!muted) AppNotice.success("你已被解除禁言")
                }
            }
            "group_dissolved" -> {
                AppNotice.warn("群聊已解散")
                onBack()
            }
        }
    }
}

/** 群消息撤回：正在查看的消息被撤回时关闭查看并提示；被撤回的消息保留位置、清空内容。 */
internal fun markRecalled(
    viewingMessage: MutableState<GroupMessageItem?>,
    showRecallDialog: MutableState<Boolean>,
    messages: MutableState<List<GroupMessageItem>>,
    msgId: Long
) {
    if (viewingMessage.value?.id == msgId) {
        viewingMessage.value = null
        showRecallDialog.value = true
    }
    // Every item with that id is blanked. An unknown id leaves the contents unchanged but still
    // reassigns the state.
    messages.value = messages.value.map { if (it.id == msgId) it.copy(content = "", recalled = true) else it }
}
