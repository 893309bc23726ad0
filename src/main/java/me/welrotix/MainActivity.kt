package me.welrotix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.SideEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import me.welrotix.ui.theme.ThemeManager
import me.welrotix.ui.theme.XinYuTheme

class MainActivity : ComponentActivity() {
    // 沉浸式系统栏：透明状态栏/导航栏，根据主题动态切换文字颜色
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 允许应用绘制到系统栏背后（状态栏 + 导航栏）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Must run before setContent, because the composition below reads
        // ThemeManager.isDarkTheme().
        ThemeManager.init(this)
        setContent {
            val isDark = ThemeManager.isDarkTheme()
            // 切换系统栏内容颜色：深色主题 → 浅色图标(白)；浅色主题 → 深色图标(黑)
            SideEffect {
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                // A light-bar appearance means dark icons, hence the inverse of isDark.
                controller.isAppearanceLightStatusBars = !isDark
                controller.isAppearanceLightNavigationBars = !isDark
            }
            XinYuTheme { AppNavigation() }
        }
    }
}
