/*
 * Draws one message of a group chat list. GroupMessageListItem picks the message at index, decides
 * whether it is the user's own by comparing the sender id with myXinyuId, and turns the caller's
 * MutableState values into callbacks. multiSelect and selectedIds drive selection, viewingMessage
 * receives an image to open, and actionTarget receives the long-pressed message. GroupMessageRow
 * only reads flags and calls these lambdas, so all state stays with the caller.
 */
package me.welrotix.ui.screens

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.components.MergedMessageCard
import me.welrotix.ui.components.RecalledPlaceholder
import me.welrotix.ui.components.resolveImageUrl
import me.welrotix.ui.theme.XinYuTheme

@Composable
internal fun GroupMessageListItem(
    items: List<GroupMessageItem>,
    index: Int,
    myXinyuId: String,
    onAvatarClick: (GroupMessageItem) -> Unit,
    onOpenMerged: (GroupMessageItem) -> Unit,
    multiSelect: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    viewingMessage: MutableState<GroupMessageItem?>,
    actionTarget: MutableState<GroupMessageItem?>,
) {
    // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
    val item = items[index]
    // Exact string equality; ownership decides which side the avatar sits on, the bubble color and
    // the text color.
    val isMine = item.fromXinyuId == myXinyuId
    GroupMessageRow(
        message = item,
        isMine = isMine,
        isMultiSelectMode = multiSelect.value,
        isSelected = selectedIds.value.contains(item.id),
        onOpenViewer = { viewingMessage.value = it },
        onAvatarClick = { onAvatarClick(item) },
        onLongPress = { actionTarget.value = item },
        onToggleSelect = {
            // Add the message to the selection, or remove it if already selected
            selectedIds.value = if (selectedIds.value.contains(item.id)) {
                // Set minus and plus return new sets, so assigning the result notifies readers of
                // the state; for example, {3, 7} toggled on 7 becomes {3}, and toggled on 9
                // becomes {3, 7, 9}.
                selectedIds.value - item.id
            } else {
                selectedIds.value + item.id
            }
        },
        onOpenMerged = { onOpenMerged(item) },
    )
}

/** 群聊的一行：多选框、发送者头像与昵称、消息内容（文本/图片/聊天记录/撤回占位）和时间。 */
@Composable
internal fun GroupMessageRow(
    message: GroupMessageItem,
    isMine: Boolean,
    isMultiSelectMode: Boolean,
    isSelected: Boolean,
    onOpenViewer: (GroupMessageItem) -> Unit,
    onAvatarClick: () -> Unit,
    onLongPress: () -> Unit,
    onToggleSelect: () -> Unit,
    onOpenMerged: () -> Unit,
) {
    // A tap toggles selection only in multi-select mode and otherwise does nothing; a long press
    // opens the actions only outside that mode.
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(onClick = { if (isMultiSelectMode) onToggleSelect() }, onLongClick = { if (!isMultiSelectMode) onLongPress() })
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox toggles through the same callback as tapping the row, so both stay in step.
        if (isMultiSelectMode) Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
        // weight(1f) gives the bubble row the width left after the checkbox, and End arrangement
        // pushes own messages to the right edge.
        Row(Modifier.weight(1f), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start) {
            // Others' avatars lead on the left; for own messages the avatar is drawn after the
            // content instead.
            if (!isMine) {
                AvatarImage(avatarUrl = message.fromAvatarUrl, size = 40.dp, modifier = Modifier.clickable(onClick = onAvatarClick))
                Spacer(Modifier.width(8.dp))
            }
            Column(horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
                // An empty nickname falls back to the sender id; the name line is hidden for own
                // messages.
                if (!isMine) Text(message.fromNickname.ifEmpty { message.fromXinyuId }, style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp))
                // Recalled is checked first, so a recalled image or merged record shows only the
                // placeholder. An image opens the viewer only after upload and outside
                // multi-select, and any other type falls through to a text bubble.
                when {
                    message.recalled -> RecalledPlaceholder()
                    // A local image is still uploading: its content is the picked uri, shown as is.
                    message.msgType == "image" -> AsyncImage(
                        model = if (message.local) message.content else resolveImageUrl(message.content),
                        contentDescription = "图片消息",
                        modifier = Modifier.widthIn(max = 200.dp).clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !message.local && !isMultiSelectMode) { onOpenViewer(message) },
                        contentScale = ContentScale.FillWidth
                    )
                    // Clicks on the merged card are ignored while multi-select mode is on.
                    message.msgType == "merged" -> MergedMessageCard(content = message.content, isMine = isMine, onClick = { if (!isMultiSelectMode) onOpenMerged() })
                    else -> Text(
                        message.content,
                        Modifier.widthIn(max = 260.dp)
                            .background(if (isMine) XinYuTheme.colors.bubbleMine else XinYuTheme.colors.bubbleOther, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        style = TextStyle(color = if (isMine) Color.White else XinYuTheme.colors.textPrimary, fontSize = 15.sp)
                    )
                }
                // Time is shown as 24-hour hours:minutes and gets a prefix while the message is
                // sending, for example "发送中  09:05".
                Text(
                    (if (message.sending) "发送中  " else "") + DateFormat.format("HH:mm", message.createdAt),
                    style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 10.sp)
                )
            }
            if (isMine) {
                Spacer(Modifier.width(8.dp))
                AvatarImage(avatarUrl = message.fromAvatarUrl, size = 40.dp, modifier = Modifier.clickable(onClick = onAvatarClick))
            }
        }
    }
}
