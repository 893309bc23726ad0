/*
 * On dispose, removes the ChatWsListener from the WebSocketManager singleton so it stops updating
 * chat state.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import me.welrotix.business.WebSocketManager

private class ListenerDisposable(
    private val listener: ChatWsListener,
) : DisposableEffectResult {
    override fun dispose() {
        WebSocketManager.getInstance().removeListener(listener)
    }
}
