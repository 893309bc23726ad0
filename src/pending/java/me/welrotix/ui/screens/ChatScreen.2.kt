package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.components.RecalledPlaceholder
import me.welrotix.ui.components.resolveImageUrl
import me.welrotix.ui.theme.XinYuTheme

// Draws one chat row with an optional selection circle, the avatars and the message content.
@Composable
fun MessageRow(
    item: ChatMessageItem,
    isMine: Boolean,
    peerAvatarUrl: String,
    myAvatarUrl: String,
    multiSelect: Boolean,
    selected: Boolean,
    onImageClick: (ChatMessageItem) -> Unit,
    onAvatarClick: () -> Unit,
    onLongPress: () -> Unit,
    onToggleSelect: () -> Unit,
    onMergedClick: () -> Unit
) {
    // 整行居左放置，复选框固定在行首，非多选模式下不显示复选框
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { if (multiSelect) onToggleSelect() },
                onLongClick = { if (!multiSelect) onLongPress() }
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle is 20dp plus the 8dp spacer, so multi-select takes 28dp from the content
        // width.
        if (multiSelect) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(
                        if (selected) XinYuTheme.colors.primary else Color.Transparent
                    )
                    .border(
                        1.5.dp,
                        if (selected) XinYuTheme.colors.primary else XinYuTheme.colors.textHint,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // When unselected, only the hint-coloured border shows over a transparent fill.
                if (selected) {
                    androidx.compose.material3.Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(12.dp)
                    )
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
        }

        // The weight takes whatever width the selection circle leaves, so Arrangement.End still
        // pushes my messages to the right edge when the circle is shown.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 对方头像（左侧）
            if (!isMine) {
                AvatarImage(
                    url = peerAvatarUrl,
                    size = 40.dp,
                    modifier = Modifier.clickable { onAvatarClick() }
                )
                // The spacer sits after the peer avatar, keeping the 8dp gap between avatar and
                // bubble.
                Spacer(modifier = Modifier.width(8.dp))
            }

            Column(horizontalAlignment = if (isMine) Alignment.End else Alignment.Start) {
                // A recalled message shows only the placeholder, but the timestamp line below is
                // still drawn.
                if (item.recalled) {
                    RecalledPlaceholder()
                } else {
                    when (item.msgType) {
                        "image" -> {
                            Box(contentAlignment = Alignment.TopStart) {
                                // Local items use item.content as the model without passing it
                                // through resolveImageUrl; only remote content goes through it.
                                val imgModel = if (item.local) item.content else resolveImageUrl(item.content)
                                // 本地预览（上传中）或多选模式下图片不可点击
                                val clickable = !item.local && !multiSelect
                                // A disabled clickable doesn't consume the tap, so during upload
                                // or in multi-select the tap reaches the row instead, where it
                                // toggles selection in multi-select mode.
                                coil.compose.AsyncImage(
                                    model = imgModel,
                                    contentDescription = "图片消息",
                                    modifier = Modifier
                                        .widthIn(max = 200.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable(enabled = clickable) { onImageClick(item) },
                                    contentScale = ContentScale.FillWidth
                                )
                                // 走本地预览的图片中央再叠一个小菊花，表达"正在上传"
                                if (item.local) {
                                    // Only the spinner is centred, through the Box scope's align;
                                    // the image itself stays at the top start.
                                    androidx.compose.material3.CircularProgressIndicator(
                                        modifier = Modifier
                                            .size(28.dp)
                                            .align(Alignment.Center),
                                        color = androidx.compose.ui.graphics.Color.White,
                                        strokeWidth = 2.dp
                                    )
                                }
                            }
                        }
                        "merged" -> {
                            // In multi-select the card's click does nothing rather than opening
                            // the merged content.
                            me.welrotix.ui.components.MergedMessageCard(
                                jsonContent = item.content,
                                isMine = isMine,
                                onClick = { if (!multiSelect) onMergedClick() }
                            )
                        }
                        else -> {
                            // Text bubbles are capped at 260dp, wider than the 200dp cap on
                            // images.
                            Box(
                                modifier = Modifier
                                    .widthIn(max = 260.dp)
                                    .background(
                                        if (isMine) XinYuTheme.colors.bubbleMine else XinYuTheme.colors.bubbleOther,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // My text is white on the bubbleMine colour, while the peer's uses
                                // textPrimary on bubbleOther.
                                Text(
                                    text = item.content,
                                    style = TextStyle(
                                        color = if (isMine) Color.White else XinYuTheme.colors.textPrimary,
                                        fontSize = 15.sp
                                    )
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(2.dp))
                // 时间戳（和发送中状态），单独一小行
                val statusText =
                    (if (item.sending) "发送中  " else "") + formatMessageTime(item.createdAt)
                Text(
                    text = statusText,
                    style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 10.sp)
                )
            }

            // 我的头像（右侧）
            if (isMine) {
                // Mirrors the peer side: the spacer comes first so the gap stays between bubble
                // and avatar.
                Spacer(modifier = Modifier.width(8.dp))
                AvatarImage(
                    url = myAvatarUrl,
                    size = 40.dp,
                    modifier = Modifier.clickable { onAvatarClick() }
                )
            }
        }
    }
}
