package me.welrotix

import androidx.compose.runtime.DisposableEffectResult
import me.welrotix.business.SessionManager

/**
 * 会话失效监听器释放
 * 被 AppNavigation 内 DisposableEffect 的 onDispose 使用
 */
internal class SessionInvalidListenerDisposer : DisposableEffectResult {
    override fun dispose() {
        // Passing null detaches the session listener when the effect leaves composition.
        SessionManager.setSessionInvalidListener(null)
    }
}
