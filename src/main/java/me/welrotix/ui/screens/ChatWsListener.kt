/*
 * Reacts to WebSocket events for one open chat by updating the shared messages state, which keeps
 * the newest message at index 0. Incoming peer messages are added at the front. Acks and server
 * errors each take the oldest temp id from pendingIds, so they must arrive in send order. Recalls
 * are passed to markRecalled along with the viewing and recall dialog state.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.welrotix.business.ImApi
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import org.json.JSONObject

internal class ChatWsListener(
    private val peerXinyuId: String,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val token: String,
    private val messages: MutableState<List<ChatMessageItem>>,
    private val pendingIds: MutableList<Long>,
    private val viewingMessage: MutableState<ChatMessageItem?>,
    private val showRecallDialog: MutableState<Boolean>,
) : WebSocketManager.SimpleWsListener() {

    override fun onChatMessage(msg: JSONObject) {
        // Messages from any other sender are dropped here.
        if (msg.optString("from") == peerXinyuId) {
            // The view counts as at the bottom while item 0 or 1 is the first visible one. This is
            // checked before the new message is added, so it reflects what the user was seeing.
            val wasAtBottom = listState.firstVisibleItemIndex <= 1
            messages.value = listOf(
                ChatMessageItem(
                    id = msg.optLong("id"),
                    fromXinyuId = peerXinyuId,
                    msgType = msg.optString("msgType"),
                    content = msg.optString("content"),
                    createdAt = msg.optLong("createdAt"),
                ),
            ) + messages.value
            if (wasAtBottom) scope.launch { listState.animateScrollToItem(0) }
            // Mark as read
            ImApi.markRead(token, peerXinyuId, object : ApiClient.ApiCallback {
                override fun onSuccess(data: JSONObject?) {}
                override fun onError(code: Int, msg: String) {}
            })
        }
    }

    override fun onAck(ack: JSONObject) {
        if (pendingIds.isEmpty()) return
        // Example: pendingIds [7, 8] with ack {id: 501, createdAt: 0} turns message 7 into 501,
        // keeps its local createdAt, and leaves [8].
        val tempId = pendingIds.removeAt(0)
        val realId = ack.optLong("id")
        val createdAt = ack.optLong("createdAt")
        messages.value = messages.value.map { m ->
            if (m.id == tempId) m.copy(
                id = realId,
                createdAt = if (createdAt > 0) createdAt else m.createdAt,
                recalled = false,
                sending = false,
            ) else m
        }
    }

    override fun onRecall(msgId: Long) {
        markRecalled(viewingMessage, showRecallDialog, messages, msgId)
    }

    override fun onServerError(code: Int, msg: String) {
        // A rejected send gets no ack: its temp id leaves the queue so later acks stay in order.
        if (pendingIds.isNotEmpty()) {
            val tempId = pendingIds.removeAt(0)
            messages.value = messages.value.map { if (it.id == tempId) it.copy(sending = false) else it }
        }
        AppNotice.error(msg)
    }
}
