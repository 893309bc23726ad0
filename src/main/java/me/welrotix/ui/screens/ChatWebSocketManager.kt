/*
 * Turns WebSocketManager group events into ChatWsEvent values for plain function listeners. Each
 * function is wrapped in a SimpleWsListener, and the pair is kept so the wrapper can be
 * unregistered later.
 */
package me.welrotix.ui.screens

import me.welrotix.business.WebSocketManager
import org.json.JSONObject

/** WebSocketManager 群事件的类型化形式 */
sealed class ChatWsEvent {
    data class GroupDissolved(val groupNo: String) : ChatWsEvent()
    data class Unknown(val type: String, val payload: JSONObject) : ChatWsEvent()
}

/** 以 (ChatWsEvent) -> Unit 监听 WebSocketManager 的群事件 */
object ChatWebSocketManager {
    /**
     * Keyed by the function instance, so removal needs the very instance that was added.
     */
    private val listeners = mutableMapOf<(ChatWsEvent) -> Unit, WebSocketManager.WsListener>()

    fun addEventListener(listener: (ChatWsEvent) -> Unit) {
        val ws = object : WebSocketManager.SimpleWsListener() {
            override fun onGroupEvent(type: String, payload: JSONObject) {
                // Only "group_dissolved" becomes GroupDissolved, with "" when groupNo is missing;
                // every other type arrives as Unknown with the raw payload.
                listener(if (type == "group_dissolved") ChatWsEvent.GroupDissolved(payload.optString("groupNo")) else ChatWsEvent.Unknown(type, payload))
            }
        }
        listeners[listener] = ws
        WebSocketManager.getInstance().addListener(ws)
    }

    fun removeEventListener(listener: (ChatWsEvent) -> Unit) {
        listeners.remove(listener)?.let { WebSocketManager.getInstance().removeListener(it) }
    }
}
