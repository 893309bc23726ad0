/*
 * Holds fixed labels, icons and dialog texts for the group chat screen as lambda values, so each
 * call site gets the same instance to pass into a Compose slot. The lambdas with a RowScope
 * receiver fit button content slots. The plain ones fit icon buttons and dialog title or text
 * slots. Theme colors are read when a lambda composes, so they follow the active XinYuTheme.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.theme.XinYuTheme

/**
 * 群聊界面中不捕获外部状态的可组合内容（按钮文字、图标、对话框标题等），
 * 作为单例复用。
 */
internal object GroupChatScreenLabels {

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = XinYuTheme.colors.textPrimary
        )
    }

    /**
     * The contentDescription gives screen readers a spoken label, and the auto-mirrored arrow
     * flips in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = XinYuTheme.colors.textPrimary
        )
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "群设置",
            tint = XinYuTheme.colors.textPrimary
        )
    }

    /**
     * Tinted with textSecondary, so it draws lighter than the back and settings icons, which use
     * textPrimary.
     */
    internal val sendImageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Image,
            contentDescription = "发送图片",
            tint = XinYuTheme.colors.textSecondary
        )
    }

    /**
     * AntdDanger is a fixed color rather than a theme value, so this label keeps the same danger
     * color under every theme.
     */
    internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = AntdDanger
        )
    }

    internal val cancelHintLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint
        )
    }

    /**
     * Passing a whole TextStyle replaces the ambient text style. Only size and weight are set
     * here, so the color falls back to the surrounding content color.
     */
    internal val deleteMessageText: @Composable () -> Unit = {
        Text(
            text = "删除消息",
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)
        )
    }

    /**
     * Both forwarding choices use the primary color, which sets them apart from the hint-colored
     * cancel labels.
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

    /**
     * With no style or color given, this text takes both from whichever slot hosts it.
     */
    internal val forwardText: @Composable () -> Unit = {
        Text(text = "转发")
    }

    internal val forwardPrompt: @Composable () -> Unit = {
        Text(text = "请选择转发方式")
    }

    internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "确定",
            color = XinYuTheme.colors.primary
        )
    }

    internal val reminderTitle: @Composable () -> Unit = {
        Text(text = "温馨提示")
    }

    internal val recalledMessageText: @Composable () -> Unit = {
        Text(text = "该消息已被撤回，无法继续查看")
    }
}
