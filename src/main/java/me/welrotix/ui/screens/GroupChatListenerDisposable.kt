/*
 * Keeps a group chat listener registered with the WebSocket manager while in composition; a new
 * listener re-runs the effect, removing the old one first.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import me.welrotix.business.WebSocketManager

@Composable
internal fun GroupChatListenerDisposable(listener: GroupChatListener) {
    DisposableEffect(listener) {
        WebSocketManager.getInstance().addListener(listener)
        onDispose { WebSocketManager.getInstance().removeListener(listener) }
    }
}
