/*
 * Keeps the conversation list current over the WebSocket: chat messages, group messages, friend
 * events and recalls of either kind each trigger a full reload into the shared conversations and
 * loaded states.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState
import me.welrotix.business.WebSocketManager
import org.json.JSONObject

class ConversationListListener(
    private val token: String,
    private val conversations: MutableState<List<ConversationItem>>,
    private val loaded: MutableState<Boolean>,
) : WebSocketManager.SimpleWsListener() {
    /**
     * Each event ignores its payload and reloads with the same token.
     */
    override fun onChatMessage(msg: JSONObject) { loadConversations(token, conversations, loaded) }
    override fun onGroupChatMessage(msg: JSONObject) { loadConversations(token, conversations, loaded) }
    override fun onFriendEvent(event: String) { loadConversations(token, conversations, loaded) }
    override fun onRecall(msgId: Long) { loadConversations(token, conversations, loaded) }
    override fun onGroupRecall(groupNo: String, msgId: Long) { loadConversations(token, conversations, loaded) }
}
