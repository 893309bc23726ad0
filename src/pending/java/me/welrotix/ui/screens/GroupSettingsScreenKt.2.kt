package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.ui.theme.XinYuTheme

private const val ANNOUNCEMENT_TITLE = "群公告"

/**
 * 整块分组 item：群名 / 群号（右带复制图标）/ 群二维码 / 群公告（右值）/ 群管理（admin 才显）。
 */
@Composable
fun LazyItemScope.GroupSettingsItem(
    isAdmin: Boolean,
    onManage: () -> Unit,
    nameEditingState: MutableState<String>,
    nameEditSavingState: MutableState<Boolean>,
    nameEditErrorState: MutableState<String?>,
    groupNumber: String,
    clipboardManager: ClipboardManager,
    qrDialogOpenState: MutableState<Boolean>,
    announcementEditingState: MutableState<String>,
    announcementEditSavingState: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .background(XinYuTheme.colors.surface),
    ) {
        // 群名称：箭头仅 admin 显示
        val groupName = nameEditingState.value
        // Remembered without keys; it passes the state holders themselves rather than their
        // current values.
        val openNameEditor = remember {
            {
                onNameClick(nameEditingState, nameEditSavingState, nameEditErrorState)
            }
        }
        // The click handler is passed whether or not the user is admin; only the arrow depends on
        // isAdmin.
        SettingsRow(
            title = "群名称",
            value = groupName,
            showArrow = isAdmin,
            onClick = openNameEditor,
        )
        HorizontalDivider(
            color = XinYuTheme.colors.background,
            modifier = Modifier.padding(start = 16.dp),
        )

        // 群号：自写 Row（值 + 复制图标），不用 SettingsRow
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "群号",
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 16.sp,
                ),
            )
            // The weighted spacer pushes the number and the copy icon to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = groupNumber,
                style = TextStyle(
                    color = XinYuTheme.colors.textHint,
                    fontSize = 15.sp,
                ),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Keyed on clipboardManager and groupNumber, so a changed number rebuilds the lambda
            // and the copy uses the current value.
            val copyNumber = remember(clipboardManager, groupNumber) {
                { copyGroupNumber(clipboardManager, groupNumber) }
            }
            // Only the 18dp icon is clickable, not the whole row.
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = "复制群号",
                tint = XinYuTheme.colors.primary,
                modifier = Modifier
                    .size(18.dp)
                    .clickable(onClick = copyNumber),
            )
        }
        HorizontalDivider(
            color = XinYuTheme.colors.background,
            modifier = Modifier.padding(start = 16.dp),
        )

        // 群二维码
        val openQr = remember { { onQrClick(qrDialogOpenState) } }
        // An empty value shows only the title, and the arrow appears for every user.
        SettingsRow(
            title = "群二维码",
            value = "",
            showArrow = true,
            onClick = openQr,
        )
        HorizontalDivider(
            color = XinYuTheme.colors.background,
            modifier = Modifier.padding(start = 16.dp),
        )

        // 群公告：为空时显示"正在开发中"；箭头仅 admin 显示
        val announcementValue = announcementEditingState.value.ifEmpty { "正在开发中" }
        val openAnnouncementDialog = remember {
            {
                onAnnouncementClick(
                    announcementEditingState,
                    nameEditSavingState,
                    announcementEditSavingState,
                )
            }
        }
        SettingsRow(
            title = ANNOUNCEMENT_TITLE,
            value = announcementValue,
            showArrow = isAdmin,
            onClick = openAnnouncementDialog,
        )

        // The divider is inside the admin check, so non-admins get no trailing divider under the
        // announcement row.
        if (isAdmin) {
            HorizontalDivider(
                color = XinYuTheme.colors.background,
                modifier = Modifier.padding(start = 16.dp),
            )
            // 群管理：admin 才显示整行
            val openManager = remember(onManage) { { onManageClick(onManage) } }
            SettingsRow(
                title = "群管理",
                value = "",
                showArrow = true,
                onClick = openManager,
            )
        }
    }

    // This Spacer sits outside the Column, so it gets no surface background and shows as an 8dp
    // gap below the whole block.
    Spacer(modifier = Modifier.height(8.dp))
}
