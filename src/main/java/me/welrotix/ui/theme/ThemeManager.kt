/*
 * Holds the theme mode as Compose state, so composables that read it recompose when it changes,
 * and mirrors it to SharedPreferences.
 */
package me.welrotix.ui.theme

import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 主题模式：system 跟随系统 / light 亮色 / dark 暗色，保存在 SharedPreferences 中，重启后保留
 */
object ThemeManager {
    private const val PREFS = "xinyu_theme"
    private const val KEY_MODE = "mode"

    var mode by mutableStateOf("system")
        private set

    /**
     * Call this before first composition; until then the mode stays system.
     */
    fun init(context: Context) {
        mode = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_MODE, "system") ?: "system"
    }

    /**
     * The state changes at once, while apply writes to storage in the background.
     */
    fun setMode(context: Context, key: String) {
        mode = key
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_MODE, key).apply()
    }

    /**
     * Any key other than dark or light, including an unknown one read back from storage, follows
     * the system setting.
     */
    @Composable
    fun isDarkTheme(): Boolean = when (mode) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
}
