/*
 * Turns SessionManager ban events into Compose state. A kick disconnects the WebSocket and then
 * raises the kicked flag, while a silent block only raises the blocked flag for AppNavigation to
 * act on.
 */
package me.welrotix

import androidx.compose.runtime.MutableState
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager

/**
 * BanListener 实现：AppNavigation 内部使用
 * 被 AppNavigation 内 SessionManager.setBanListener() 使用
 */
internal class AppNavigationBanListener(
    private val banKickedState: MutableState<Boolean>,
    private val banBlockedState: MutableState<Boolean>
) : SessionManager.BanListener {
    override fun onBanKicked() {
        WebSocketManager.getInstance().disconnect()
        banKickedState.value = true
    }
    override fun onBanBlockedSilent() {
        banBlockedState.value = true
    }
}
