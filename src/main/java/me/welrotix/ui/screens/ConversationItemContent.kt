/*
 * Draws the list entry at a given index: it reads the item, builds a click handler that opens a
 * group or direct chat, then emits the row and an inset divider.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.welrotix.ui.theme.XinYuTheme

// LazyListScope.items(items, key, contentType, itemContent) 用到的函数
/** 给 itemContent 形参传：每个会话行及其下方分隔线（@Composable） */
class ConversationItemContent(
    private val items: List<ConversationItem>,
    private val onNavigateToGroupChat: (String, String, String) -> Unit,
    private val onNavigateToChat: (String, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item and both callbacks, so the same lambda is reused across recompositions
        // until one of them changes.
        val onClick = remember(item, onNavigateToGroupChat, onNavigateToChat) {
            {
                // Only the exact type "group" opens group chat; any other value opens a direct
                // chat with the peer.
                if (item.type == "group") {
                    onNavigateToGroupChat(item.groupNo, item.groupName, item.groupAvatarUrl)
                } else {
                    onNavigateToChat(item.peerXinyuId, item.peerNickname, item.peerAvatarUrl)
                }
            }
        }
        ConversationRow(item = item, onClick = onClick)
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            color = XinYuTheme.colors.background,
        )
    }
}
