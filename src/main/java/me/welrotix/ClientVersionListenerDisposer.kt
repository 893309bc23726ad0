package me.welrotix

import androidx.compose.runtime.DisposableEffectResult
import me.welrotix.business.SessionManager

/**
 * 版本过低监听器释放
 * 被 AppNavigation 内 DisposableEffect 的 onDispose 使用
 */
internal class ClientVersionListenerDisposer : DisposableEffectResult {
    override fun dispose() {
        // Passing null detaches the version listener when the effect leaves composition.
        SessionManager.setClientVersionListener(null)
    }
}
