/*
 * Picks the light or dark color table from ThemeManager's mode and provides it in two ways: as the
 * app's own color set through a composition local, and as a Material color scheme built from three
 * of its colors. Composables read the app set through XinYuTheme.colors. They must sit inside the
 * XinYuTheme function to ever see the dark table.
 */
package me.welrotix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** 新语的颜色表：亮色与暗色各一套 */
data class XinYuColors(
    val primary: Color,
    val brand: Color,
    val info: Color,
    val danger: Color,
    val background: Color,
    val surface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textHint: Color,
    val fontLevel1: Color,
    val divider: Color,
    val bubbleMine: Color,
    val bubbleOther: Color,
)

private val LightColors = XinYuColors(
    primary = Color(0xFF1677FF),
    brand = Color(0xFF1677FF),
    info = Color(0xFF1677FF),
    danger = Color(0xFFFF4D4F),
    background = Color(0xFFF5F5F5),
    surface = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF1F1F1F),
    textSecondary = Color(0xFF595959),
    textTertiary = Color(0xFF8C8C8C),
    textHint = Color(0xFF8C8C8C),
    fontLevel1 = Color(0xFF1F1F1F),
    divider = Color(0xFFE8E8E8),
    bubbleMine = Color(0xFF95EC69),
    bubbleOther = Color(0xFFFFFFFF),
)

private val DarkColors = XinYuColors(
    primary = Color(0xFF4096FF),
    brand = Color(0xFF4096FF),
    info = Color(0xFF4096FF),
    danger = Color(0xFFFF7875),
    background = Color(0xFF141414),
    surface = Color(0xFF1F1F1F),
    textPrimary = Color(0xFFEDEDED),
    textSecondary = Color(0xFFBFBFBF),
    textTertiary = Color(0xFF8C8C8C),
    textHint = Color(0xFF8C8C8C),
    fontLevel1 = Color(0xFFEDEDED),
    divider = Color(0xFF303030),
    bubbleMine = Color(0xFF2E7D32),
    bubbleOther = Color(0xFF2A2A2A),
)

/**
 * Outside any provider this returns the light table. A static local recomposes the whole provided
 * subtree when its value changes, which here happens only on a theme switch.
 */
private val LocalXinYuColors = staticCompositionLocalOf { LightColors }

object XinYuTheme {
    val colors: XinYuColors
        @Composable get() = LocalXinYuColors.current
}

@Composable
fun XinYuTheme(content: @Composable () -> Unit) {
    // This reads ThemeManager.mode, so setMode recomposes this function and swaps both color sets
    // together.
    val dark = ThemeManager.isDarkTheme()
    val colors = if (dark) DarkColors else LightColors
    CompositionLocalProvider(LocalXinYuColors provides colors) {
        // Only primary, background and surface come from the tables. Every other Material role
        // keeps the default of darkColorScheme or lightColorScheme.
        MaterialTheme(
            colorScheme = if (dark) darkColorScheme(primary = colors.primary, background = colors.background, surface = colors.surface)
            else lightColorScheme(primary = colors.primary, background = colors.background, surface = colors.surface),
            content = content
        )
    }
}
