/*
 * Calls refreshAll with its stored token and states on every friend event.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import me.welrotix.business.WebSocketManager

/** WebSocket 好友事件监听器：收到好友事件时刷新好友列表与请求数 */
class FriendEventListener(
    private val token: String,
    private val friends: MutableState<List<FriendItem>?>,
    private val requestCount: MutableIntState,
) : WebSocketManager.SimpleWsListener() {
    /**
     * The event string is ignored, so every kind of event triggers the same call.
     */
    override fun onFriendEvent(event: String) {
        refreshAll(token, friends, requestCount)
    }
}
