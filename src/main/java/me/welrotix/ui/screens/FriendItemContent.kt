/*
 * Renders one friend row plus a divider for index i of items. Tapping the row forwards the
 * friend's id, nickname and avatar URL to onNavigateToChat, and long-pressing stores the friend
 * via setActionTarget.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.welrotix.ui.theme.XinYuTheme

/** 好友列表 items 的项内容：好友行加分隔线 */
class FriendItemContent(
    private val items: List<FriendItem>,
    private val onNavigateToChat: (String, String?, String?) -> Unit,
    private val actionTarget: MutableState<FriendItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        FriendRow(
            friend = item,
            onClick = { onNavigateToChat(item.xinyuId, item.nickname, item.avatarUrl) },
            onLongClick = { setActionTarget(actionTarget, item) },
        )
        // The divider is inset 76dp from the start edge and drawn in the theme background colour,
        // so it does not span the full row.
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            color = XinYuTheme.colors.background,
        )
    }
}
