package me.welrotix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import me.welrotix.ui.theme.XinYuTheme

/**
 * Slot content lives in top-level vals so each lambda is built once and the same instance is
 * passed on every recomposition. The theme color is read when the lambda runs, not when the val is
 * set up, so it follows the active theme.
 */
private val scanIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.QrCodeScanner,
        contentDescription = "扫一扫",
        tint = XinYuTheme.colors.textPrimary
    )
}

private val addFriendIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = "添加朋友",
        tint = XinYuTheme.colors.textPrimary
    )
}

private val deleteFriendTitle: @Composable () -> Unit = {
    Text("删除好友", style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))
}

private val deleteFriendMessage: @Composable () -> Unit = {
    Text("确定删除该好友吗？删除后如需再次联系，需重新添加好友。")
}

/**
 * The RowScope receiver matches the Material 3 button content slot. Destructive labels use a fixed
 * color that ignores the theme.
 */
private val deleteFriendButtonText: @Composable RowScope.() -> Unit = {
    Text("删除好友", color = Color(0xFFFF4D4F))
}

private val blockButtonText: @Composable RowScope.() -> Unit = {
    Text("拉黑", color = XinYuTheme.colors.textPrimary)
}

private val cancelDeleteFriendText: @Composable RowScope.() -> Unit = {
    Text("取消", color = XinYuTheme.colors.textHint)
}

private val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text("删除", color = Color(0xFFFF4D4F))
}

private val cancelDeleteText: @Composable RowScope.() -> Unit = {
    Text("取消", color = XinYuTheme.colors.textHint)
}

private val blockTitle: @Composable () -> Unit = {
    Text("加入黑名单", style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))
}

private val blockMessage: @Composable () -> Unit = {
    Text("确定将该用户加入黑名单吗？加入黑名单后将无法接收对方的消息。")
}

private val confirmButtonText: @Composable RowScope.() -> Unit = {
    Text("确定", color = XinYuTheme.colors.primary)
}

private val cancelBlockButtonText: @Composable RowScope.() -> Unit = {
    Text("取消", color = XinYuTheme.colors.textHint)
}
