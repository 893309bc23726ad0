/*
 * Provides reusable rows for the group settings screen: a member grid with an optional invite
 * tile, a section heading, and two kinds of entry rows. None of them holds state. Behavior comes
 * only from the callbacks passed in, and colors come from the theme's surface and text colors.
 * SimpleEntryItem and EntryItem both end with a caller-supplied RowScope slot, so trailing widgets
 * are placed after the title text.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

/** 群成员区：标题 + 头像网格；可管理时成员可点，末尾有邀请 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MemberSection(
    count: Int,
    members: List<GroupMemberItem>,
    canManage: Boolean,
    onAddClick: () -> Unit,
    onMemberClick: (GroupMemberItem) -> Unit,
) {
    // The background is applied before the padding, so the 16dp inset is also filled with the
    // surface color.
    Column(modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).padding(16.dp)) {
        // count is shown exactly as passed and is not taken from members.size, so the header can
        // differ from the number of tiles.
        Text("群成员（$count）", color = XinYuTheme.colors.textPrimary, fontSize = 15.sp)
        // Tiles are 64dp wide, and FlowRow wraps them onto a new line once a row runs out of
        // width.
        FlowRow(modifier = Modifier.padding(top = 12.dp)) {
            members.forEach { m ->
                Column(
                    modifier = Modifier.width(64.dp).clickable(enabled = canManage) { onMemberClick(m) }.padding(bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AvatarImage(avatarUrl = m.avatarUrl, size = 44.dp)
                    // An empty nickname falls back to xinyuId, so nickname "" and xinyuId "abc"
                    // shows "abc". Long names are cut to one line with an ellipsis.
                    Text(m.nickname.ifEmpty { m.xinyuId }, color = XinYuTheme.colors.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The invite tile is added after every member tile, so it always ends up last in the
            // grid.
            if (canManage) {
                // Unlike the member tiles, this tile has no bottom padding.
                Column(modifier = Modifier.width(64.dp).clickable(onClick = onAddClick), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Add, contentDescription = "邀请", tint = XinYuTheme.colors.textSecondary, modifier = Modifier.size(44.dp))
                    Text("邀请", color = XinYuTheme.colors.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
fun SectionTitle(title: String) {
    // The 16dp horizontal inset matches the horizontal padding of the entry rows below it.
    Text(title, color = XinYuTheme.colors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
}

/** 一行入口：标题、可选副标题与角标，右侧内容 */
@Composable
fun SimpleEntryItem(
    title: String,
    titleColor: Color? = null,
    subtitle: String? = null,
    badge: String? = null,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit = {},
) {
    // The clickable modifier comes before the padding, so taps on the padded margins also trigger
    // onClick.
    Row(
        modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left over after content(), which pushes
        // the trailing content to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row {
                // A null titleColor falls back to textPrimary.
                Text(title, color = titleColor ?: XinYuTheme.colors.textPrimary, fontSize = 15.sp)
                // The badge follows the title with one leading space, so title "A" with badge "3"
                // shows "A 3".
                if (badge != null) Text(" $badge", color = XinYuTheme.colors.textSecondary, fontSize = 15.sp)
            }
            if (subtitle != null) Text(subtitle, color = XinYuTheme.colors.textSecondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // content runs in this Row's scope, so it can use weight or align.
        content()
    }
}

/** 带图标的一行入口 */
@Composable
fun EntryItem(
    title: String,
    icon: ImageVector,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    // With a null onClick no clickable modifier is added, so the row shows no ripple and does not
    // react to taps.
    Row(
        modifier = Modifier.fillMaxWidth().background(XinYuTheme.colors.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, and the title text carries the meaning.
        Icon(icon, contentDescription = null, tint = XinYuTheme.colors.textSecondary, modifier = Modifier.size(20.dp))
        Spacer(modifier = Modifier.width(12.dp))
        Text(title, color = XinYuTheme.colors.textPrimary, fontSize = 15.sp)
        // No weighted spacer sits before content, so it is placed right after the title unless the
        // caller adds Spacer(Modifier.weight(1f)) itself.
        content()
    }
}

@Composable
fun AvatarCell(displayName: String, size: Dp, avatarSource: String?) {
    // avatarSource is passed to AvatarImage as its URL, at the given size.
    AvatarImage(avatarUrl = avatarSource, size = size)
}
