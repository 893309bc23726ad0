/*
 * Holds fixed composable lambdas for the chat screen's labels, icons and dialog text, each created
 * once as a property so every caller reuses the same lambda instance. Theme colors are read when
 * each lambda is composed, not when the property is created, so they follow the current
 * XinYuTheme.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.theme.XinYuTheme

object ComposableSingletons {
    object ChatScreenLabels {
        /**
         * The RowScope receiver lets this lambda fill slots typed RowScope.() -> Unit, such as
         * button content. The plain () -> Unit lambdas fit slots such as icon or title. This
         * cancel label uses textPrimary, unlike the hint-colored cancel labels below.
         */
        internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "取消",
                color = XinYuTheme.colors.textPrimary
            )
        }
        /**
         * The contentDescription strings here and in sendImageIcon are what accessibility services
         * announce for these icons.
         */
        internal val backIcon: @Composable () -> Unit = {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = XinYuTheme.colors.textPrimary
            )
        }
        internal val sendImageIcon: @Composable () -> Unit = {
            Icon(
                Icons.Default.Image,
                contentDescription = "发送图片",
                tint = XinYuTheme.colors.textSecondary
            )
        }
        /**
         * Renders the same as cancelSecondaryLabel; both show the cancel text in the hint color.
         */
        internal val cancelHintLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "取消",
                color = XinYuTheme.colors.textHint
            )
        }
        /**
         * Uses a fixed 16sp medium TextStyle instead of a theme typography entry, so it does not
         * follow theme text sizes.
         */
        internal val deleteMessageText: @Composable () -> Unit = {
            Text(
                text = "删除消息",
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
        /**
         * AntdDanger, rather than a theme color, marks deletion as the destructive choice.
         */
        internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "删除",
                color = AntdDanger
            )
        }
        internal val forwardText: @Composable () -> Unit = {
            Text(text = "转发")
        }
        internal val forwardPrompt: @Composable () -> Unit = {
            Text(text = "请选择转发方式")
        }
        /**
         * The two forward choices share the primary color.
         */
        internal val forwardOneByOneLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "逐条转发",
                color = XinYuTheme.colors.primary
            )
        }
        internal val mergeForwardLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "合并转发",
                color = XinYuTheme.colors.primary
            )
        }
        internal val cancelSecondaryLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "取消",
                color = XinYuTheme.colors.textHint
            )
        }
        internal val reminderTitle: @Composable () -> Unit = {
            Text(
                text = "温馨提示"
            )
        }
        /**
         * Text stating the message was recalled and can no longer be viewed.
         */
        internal val recalledMessageText: @Composable () -> Unit = {
            Text(
                text = "该消息已被撤回，无法继续查看"
            )
        }
        internal val confirmLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "确定",
                color = XinYuTheme.colors.primary
            )
        }
    }
}
