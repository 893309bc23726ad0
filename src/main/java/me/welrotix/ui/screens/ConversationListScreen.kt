/*
 * Shows the message list screen: it reads the session token, fetches conversations through ImApi
 * into two remembered MutableState holders, and registers a WebSocketManager listener that gets
 * the same token and holders so it can write new results into them. The list holder feeds a
 * LazyColumn of ConversationRow items. The loaded flag decides whether the empty-state text
 * replaces the list. A title-bar menu forwards to the navigation callbacks, and each row click
 * picks the group or private chat callback by the item's isGroup flag.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.ImApi
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 会话列表页 — 会话管理
 *
 * 通过 WebSocket 实时接收新消息回调实现即时刷新。
 * 支持单聊和群聊两种会话，点击跳转到对应聊天页。
 */
@Composable
fun ConversationListScreen(
    onNavigateToChat: (xinyuId: String, nickname: String, avatarUrl: String) -> Unit,
    onNavigateToGroupChat: (groupNo: String, groupName: String, avatarUrl: String) -> Unit,
    onNavigateToScan: () -> Unit = {},
    onNavigateToMyQr: () -> Unit = {},
    onNavigateToCreateGroup: () -> Unit = {}
) {
    val context = LocalContext.current
    // remember keeps one SessionManager across recompositions, but the token is re-read on every
    // recomposition; a null token becomes an empty string, which makes loadConversations return
    // without a request.
    val session = remember { SessionManager(context) }
    val token = session.token ?: ""

    // The holder itself is kept, not only the delegated value, so loadConversations and the
    // listener can write to it and trigger recomposition.
    val conversationsState = remember { mutableStateOf<List<ConversationItem>>(emptyList()) }
    val conversations by conversationsState
    // This flag separates "not answered yet" from "answered with nothing", so the empty-state text
    // is not shown before the first response. With an empty token it stays false, because no
    // request is ever made.
    val hasLoadedState = remember { mutableStateOf(false) }
    val hasLoaded by hasLoadedState

    // This is a local wrapper: the three-argument call inside resolves to the top-level
    // loadConversations, not to this zero-argument function.
    fun loadConversations() = loadConversations(token, conversationsState, hasLoadedState)

    // With the Unit key this runs once when the screen enters composition; later recompositions or
    // token changes do not reload.
    LaunchedEffect(Unit) { loadConversations() }

    // 监听消息，实时刷新会话列表
    DisposableEffect(Unit) {
        // The listener captures the token and holders from the first composition only, because the
        // Unit-keyed effect is not restarted.
        val listener = ConversationListListener(token, conversationsState, hasLoadedState)
        WebSocketManager.getInstance().addListener(listener)
        // This object is the effect's disposal result, which Compose runs when the screen leaves
        // composition, paired with the addListener call above.
        ListenerDisposer(listener)
    }

    // Each menu item clears this flag before calling its navigation callback, so the menu is
    // closed when the user returns.
    var showMenu by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        // 标题栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp)
        ) {
            Text(
                text = "消息",
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                )
            )
            Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                IconButton(onClick = { showMenu = true }) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "更多",
                        tint = XinYuTheme.colors.textPrimary
                    )
                }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("创建群聊", color = XinYuTheme.colors.textPrimary) },
                        onClick = { showMenu = false; onNavigateToCreateGroup() }
                    )
                    DropdownMenuItem(
                        text = { Text("添加朋友", color = XinYuTheme.colors.textPrimary) },
                        onClick = { showMenu = false; onNavigateToScan() }
                    )
                    DropdownMenuItem(
                        text = { Text("我的二维码", color = XinYuTheme.colors.textPrimary) },
                        onClick = { showMenu = false; onNavigateToMyQr() }
                    )
                }
            }
        }

        // 分割线
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // 空状态
        if (hasLoaded && conversations.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无会话，快去添加好友吧",
                    style = TextStyle(
                        color = XinYuTheme.colors.textHint,
                        fontSize = 14.sp
                    )
                )
            }
        } else {
            // 会话列表
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Lazy list keys must be unique, and Compose throws if two items share a key, so
                // item.key must differ across all conversations.
                items(conversations, key = { it.key }) { conv ->
                    val openChat = {
                        if (conv.isGroup) onNavigateToGroupChat(conv.groupNo, conv.displayName, conv.displayAvatar)
                        else onNavigateToChat(conv.peerXinyuId, conv.displayName, conv.displayAvatar)
                    }
                    ConversationRow(conv, openChat)
                }
            }
        }
    }
}

/**
 * Fetches conversations and writes the parsed list and the loaded flag into the given holders. The
 * screen and its listener share this function, so both fill the state the same way.
 */
internal fun loadConversations(
    token: String,
    conversations: MutableState<List<ConversationItem>>,
    hasLoaded: MutableState<Boolean>
) {
    // Without a token no request is sent and neither holder changes.
    if (token.isEmpty()) return
    ImApi.getConversations(token, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val list = mutableListOf<ConversationItem>()
            if (data != null) {
                for (i in 0 until data.length()) {
                    // Entries that are not JSON objects are skipped, so the result may be shorter
                    // than the array.
                    val obj = data.optJSONObject(i) ?: continue
                    // A missing or empty type counts as a private conversation.
                    val type = obj.optString("type").ifEmpty { "private" }
                    // org.json opt getters give "" for missing strings and 0 for missing numbers,
                    // so a missing lastTime later shows as blank and a missing unreadCount hides
                    // the badge.
                    list.add(ConversationItem(
                        type         = type,
                        peerXinyuId  = obj.optString("peerXinyuId"),
                        peerNickname = obj.optString("peerNickname"),
                        peerAvatarUrl = obj.optString("peerAvatarUrl"),
                        groupNo      = obj.optString("groupNo"),
                        groupName    = obj.optString("name"),
                        groupAvatarUrl = obj.optString("avatarUrl"),
                        lastMsgType  = obj.optString("lastMsgType"),
                        lastContent  = obj.optString("lastContent"),
                        lastTime     = obj.optLong("lastTime"),
                        unreadCount  = obj.optInt("unreadCount")
                    ))
                }
            }
            // The list is replaced whole, not merged, so conversations missing from the response
            // disappear from the screen.
            conversations.value = list
            hasLoaded.value = true
        }
        // On error the previous list stays as it was, but the flag is still set. If nothing had
        // loaded yet, the empty-state text then appears.
        override fun onError(code: Int, msg: String) { hasLoaded.value = true }
    })
}

@Composable
internal fun ConversationRow(item: ConversationItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 头像
        AvatarImage(avatarUrl = item.displayAvatar, size = 48.dp)

        Spacer(modifier = Modifier.width(12.dp))

        // 名字 + 最后消息
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.displayName,
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(4.dp))
            // Image and merged messages get fixed labels. For any other type an empty lastContent
            // shows the fixed recalled-message placeholder instead of a blank line.
            val preview = when (item.lastMsgType) {
                "image"  -> "[图片]"
                "merged" -> "[聊天记录]"
                else     -> if (item.lastContent.isEmpty()) "[消息已撤回]" else item.lastContent
            }
            Text(
                text = preview,
                style = TextStyle(
                    color = XinYuTheme.colors.textHint,
                    fontSize = 14.sp
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        // 右侧：时间 + 未读红点
        Column(
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = formatConversationTime(item.lastTime),
                style = TextStyle(
                    color = XinYuTheme.colors.textHint,
                    fontSize = 12.sp
                )
            )
            // The badge and its spacer appear only for a positive count, so zero and any negative
            // value show nothing.
            if (item.unreadCount > 0) {
                Spacer(modifier = Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .height(18.dp)
                        .background(Color(0xFFFF3B30), RoundedCornerShape(9.dp))
                        .padding(horizontal = 5.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Counts above 99 are capped: 100 shows "99+", while 99 shows "99".
                    Text(
                        text = if (item.unreadCount > 99) "99+" else "${item.unreadCount}",
                        style = TextStyle(
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}

private fun formatConversationTime(timestamp: Long): String {
    // Zero or negative timestamps, such as a missing lastTime, give an empty time label.
    if (timestamp <= 0) return ""
    val now = Calendar.getInstance()
    val target = Calendar.getInstance().apply { timeInMillis = timestamp }
    // Year and day-of-year must both match, so the same date in another year falls to "MM-dd". For
    // example, a message from 14:05 today shows "14:05", and one from 7 March shows "03-07" with
    // no year.
    val pattern = if (now.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
        now.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
    ) "HH:mm" else "MM-dd"
    // Both calendars and the formatter use the device's default time zone, so "today" is judged in
    // local time.
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
}
