/*
 * Defines Ant Design-styled color constants and one composable button that draws each of six
 * button types with Material3 `Button`. The `block` flag picks the width modifier, and `type`
 * picks the colors, border and elevation in a `when`. `loading` swaps the label for a spinner and
 * also disables the button. `disabled` and `loading` together feed the `enabled` flag, so the
 * disabled colors show in both cases.
 */
package me.welrotix.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.ui.theme.XinYuTheme

/**
 * # Ant Design Button 按钮组件
 *
 * Ant Design Button 特点:
 * - 6 种类型: Primary, Default, Dashed, Text, Link, Danger
 * - 支持危险按钮
 * - 默认按钮有边框背景
 * - 加载中状态
 */

val AntdPrimary = Color(0xFF1677FF)
val AntdPrimaryHover = Color(0xFF4096FF)
val AntdDanger = Color(0xFFFF4D4F)
val AntdBorderColor = Color(0xFFD9D9D9)
/**
 * Read through a composable getter, so it can only be read during composition. It follows whatever
 * `XinYuTheme` currently supplies instead of being a fixed literal like the constants above.
 */
val AntdTextColor: Color
    @Composable get() = XinYuTheme.colors.textPrimary

@Composable
fun AntdButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    type: AntdButtonType = AntdButtonType.Primary,
    loading: Boolean = false,
    disabled: Boolean = false,
    block: Boolean = false
) {
    // The caller's modifier comes first, so its own size or padding settings are applied before
    // these. Both branches fix the height at 40dp; only `block = true` also stretches the width to
    // the parent's maximum.
    val buttonModifier = if (block) {
        modifier
            .fillMaxWidth()
            .height(40.dp)
    } else {
        modifier.height(40.dp)
    }
    // All six branches share this 6dp corner radius.
    val buttonShape = RoundedCornerShape(6.dp)

    // Each branch builds its own `Button`. A style change meant for every type has to be repeated
    // in all six.
    when (type) {
        AntdButtonType.Primary -> {
            // `enabled` is false when either flag is set. For example, `loading = true` with
            // `disabled = false` gives `!false && !true` = false. Taps are then ignored, and the
            // container shows `AntdPrimary` at 50% alpha.
            Button(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = !disabled && !loading,
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AntdPrimary,
                    contentColor = Color.White,
                    disabledContainerColor = AntdPrimary.copy(alpha = 0.5f),
                    disabledContentColor = Color.White.copy(alpha = 0.7f)
                )
            ) {
                // While loading, only the spinner is drawn and `text` is not shown at all. The
                // spinner is white to match the enabled content color.
                if (loading) {
                    // Only the height is constrained to 20dp, which keeps the spinner inside the
                    // 40dp button.
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = text, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal))
                }
            }
        }

        AntdButtonType.Default -> {
            // Uses the theme's surface color with a 1dp `AntdBorderColor` outline. The border is
            // passed as a fixed value, so it stays the same when the button is disabled.
            Button(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = !disabled && !loading,
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = XinYuTheme.colors.surface,
                    contentColor = AntdTextColor,
                    disabledContainerColor = XinYuTheme.colors.background,
                    disabledContentColor = Color(0xFFBFBFBF)
                ),
                border = BorderStroke(1.dp, AntdBorderColor),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp
                )
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = AntdTextColor,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = text, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal))
                }
            }
        }

        AntdButtonType.Dashed -> {
            // Passes the same colors, 1dp `AntdBorderColor` border and zero default elevation as
            // the `Default` branch.
            Button(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = !disabled && !loading,
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = XinYuTheme.colors.surface,
                    contentColor = AntdTextColor,
                    disabledContainerColor = XinYuTheme.colors.background,
                    disabledContentColor = Color(0xFFBFBFBF)
                ),
                border = BorderStroke(1.dp, AntdBorderColor),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp
                )
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = AntdTextColor,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = text, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal))
                }
            }
        }

        AntdButtonType.Text -> {
            // Both containers are transparent and no border is given, so only the label or spinner
            // is visible.
            Button(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = !disabled && !loading,
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = AntdTextColor,
                    disabledContainerColor = Color.Transparent,
                    disabledContentColor = Color(0xFFBFBFBF)
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp
                )
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = AntdTextColor,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = text, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal))
                }
            }
        }

        AntdButtonType.Link -> {
            // Uses `AntdPrimary` as the content color on a transparent container. When disabled,
            // the content fades to 50% alpha instead of switching to a gray.
            Button(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = !disabled && !loading,
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent,
                    contentColor = AntdPrimary,
                    disabledContainerColor = Color.Transparent,
                    disabledContentColor = AntdPrimary.copy(alpha = 0.5f)
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp
                )
            ) {
                // The spinner takes `AntdPrimary` so it matches the link-colored label it
                // replaces.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = AntdPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = text, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal))
                }
            }
        }

        AntdButtonType.Danger -> {
            // Mirrors the `Primary` branch with `AntdDanger` in place of `AntdPrimary`. Like
            // `Primary`, it passes no `elevation`, so these two keep `ButtonDefaults`' elevation
            // while the other four are set flat.
            Button(
                onClick = onClick,
                modifier = buttonModifier,
                enabled = !disabled && !loading,
                shape = buttonShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = AntdDanger,
                    contentColor = Color.White,
                    disabledContainerColor = AntdDanger.copy(alpha = 0.5f),
                    disabledContentColor = Color.White.copy(alpha = 0.7f)
                )
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    // Every branch renders the label at 14sp with normal weight. The label's color
                    // comes from the content color of the `Button` around it.
                    Text(text = text, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal))
                }
            }
        }
    }
}
