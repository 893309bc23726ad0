/*
 * Supplies the per-index row lambda for a lazy chat list: it looks up the message at that index,
 * decides whether the current user sent it, and renders MessageRow. None of the callbacks act on
 * their own; each writes into a MutableState holder passed in by the caller, such as the image
 * being viewed, the long-press target or the selected-id set, so the caller's UI reacts on
 * recomposition.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// LazyColumn 中单条聊天消息的 itemContent：按下标取消息并渲染 MessageRow，
// 点击、头像、长按、多选切换和合并消息打开等回调都写回 ChatScreen 的状态。
class ChatMessageItemContent(
    val items: List<ChatMessageItem>,
    val myXinyuId: String,
    val peerAvatarUrl: String,
    val myAvatarUrl: String,
    val onAvatarClick: (String) -> Unit,
    val peerXinyuId: String,
    val onOpenMerged: (ChatMessageItem) -> Unit,
    val multiSelect: MutableState<Boolean>,
    val selectedIds: MutableState<Set<Long>>,
    val viewingMessage: MutableState<ChatMessageItem?>,
    val actionTarget: MutableState<ChatMessageItem?>
) {

    /**
     * The index must be within items. The avatar callback passes the owner's id (myXinyuId or
     * peerXinyuId) chosen by isSelf. Toggling builds a new set instead of mutating the old one, so
     * assigning it changes the state: {3, 5} toggled on id 5 becomes {3}.
     */
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val item = items[index]
        val isSelf = item.fromXinyuId == myXinyuId
        MessageRow(
            item = item,
            isMine = isSelf,
            peerAvatarUrl = peerAvatarUrl,
            myAvatarUrl = myAvatarUrl,
            multiSelect = multiSelect.value,
            selected = selectedIds.value.contains(item.id),
            onImageClick = { viewingMessage.value = it },
            onAvatarClick = {
                onAvatarClick(if (isSelf) myXinyuId else peerXinyuId)
            },
            onLongPress = { actionTarget.value = item },
            onToggleSelect = {
                selectedIds.value =
                    if (selectedIds.value.contains(item.id)) selectedIds.value - item.id
                    else selectedIds.value + item.id
            },
            onMergedClick = { onOpenMerged(item) }
        )
    }

}
