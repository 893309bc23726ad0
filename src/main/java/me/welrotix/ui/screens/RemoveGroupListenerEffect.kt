/*
 * Returned from a DisposableEffect, it unregisters the given GroupEventListener from the
 * WebSocketManager singleton when dispose is called.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import me.welrotix.business.WebSocketManager

internal class RemoveGroupListenerEffect(
    private val listener: GroupEventListener
) : DisposableEffectResult {
    override fun dispose() {
        WebSocketManager.getInstance().removeListener(listener)
    }
}
