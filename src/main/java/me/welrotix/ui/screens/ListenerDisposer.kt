/*
 * Unregisters the conversation list listener from the WebSocket singleton when the effect
 * returning this result leaves composition.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import me.welrotix.business.WebSocketManager

class ListenerDisposer(
    private val listener: ConversationListListener,
) : DisposableEffectResult {
    override fun dispose() { WebSocketManager.getInstance().removeListener(listener) }
}
