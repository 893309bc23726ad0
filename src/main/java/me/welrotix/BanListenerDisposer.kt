package me.welrotix

import androidx.compose.runtime.DisposableEffectResult
import me.welrotix.business.SessionManager

/**
 * 封禁监听器释放
 * 被 AppNavigation 内 DisposableEffect 的 onDispose 使用
 */
internal class BanListenerDisposer : DisposableEffectResult {
    override fun dispose() {
        // Passing null detaches the ban listener when the effect leaves composition.
        SessionManager.setBanListener(null)
    }
}
