/*
 * Passes its listener to removeListener on the WebSocketManager instance when disposed.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import me.welrotix.business.WebSocketManager

/** WebSocket 清理（DisposableEffect 的 onDispose） */
class RemoveListenerOnDispose(
    private val listener: FriendEventListener,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts.
     */
    override fun dispose() {
        WebSocketManager.getInstance().removeListener(listener)
    }
}
