/*
 * Shows a full-screen list of friends and groups to forward one message to, then sends it after
 * the user confirms. On first composition it requests both lists with the session token and maps
 * each JSON entry into a ForwardTarget held in Compose state. Tapping a row sets confirmTarget,
 * which opens a dialog that previews the message. Confirming clears the dialog, calls doForward to
 * send over the WebSocket singleton, and leaves through onBack at once, so the outcome appears
 * only as an AppNotice. doForward splits "multi" content, a JSON array whose items each carry
 * their own msgType and content, into separate sends.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONArray
import org.json.JSONObject

import me.welrotix.business.GroupApi
import me.welrotix.business.ImApi
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

/**
 * 转发目标选择页：列出好友与群，选中一项后二次确认再发送。
 */
@Composable
fun ForwardPickerScreen(msgType: String, content: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val session = remember { SessionManager(context) }
    // A missing token becomes an empty string, which the effect below treats as "skip both
    // requests and show the empty state".
    val token = session.token ?: ""

    var friends by remember { mutableStateOf<List<ForwardTarget>>(emptyList()) }
    var groups by remember { mutableStateOf<List<ForwardTarget>>(emptyList()) }
    // Only the friend request or the no-token branch sets this flag; the group callbacks never
    // touch it, so the empty-state text waits on the friend call alone.
    var loaded by remember { mutableStateOf(false) }
    var confirmTarget by remember { mutableStateOf<ForwardTarget?>(null) }

    // Keyed on Unit, so the two requests run once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        if (token.isEmpty()) {
            loaded = true
            return@LaunchedEffect
        }
        // The friend and group requests start one after the other without waiting, and their
        // callbacks may land in either order; each callback replaces only its own list.
        ImApi.getFriends(token, object : ApiClient.ApiArrayCallback {
            override fun onSuccess(data: JSONArray?) {
                val list = mutableListOf<ForwardTarget>()
                if (data != null) for (i in 0 until data.length()) {
                    // Entries that are not objects are skipped. optString yields "" for a missing
                    // key, so a nickname-less entry such as {"xinyuId":"u1"} is shown as "u1".
                    val f: JSONObject = data.optJSONObject(i) ?: continue
                    val id = f.optString("xinyuId")
                    list.add(
                        ForwardTarget(
                            isGroup = false, id = id,
                            name = f.optString("nickname").ifEmpty { id },
                            avatarUrl = f.optString("avatarUrl")
                        )
                    )
                }
                friends = list
                loaded = true
            }
            // A failed request still marks loading as finished, so the user gets the empty message
            // instead of a blank screen when no groups arrive either.
            override fun onError(code: Int, msg: String) { loaded = true }
        })
        // Group entries use groupNo as their id and fall back to it when the name is empty, the
        // same way friends fall back to xinyuId.
        GroupApi.getGroups(token, object : ApiClient.ApiArrayCallback {
            override fun onSuccess(data: JSONArray?) {
                val list = mutableListOf<ForwardTarget>()
                if (data != null) for (i in 0 until data.length()) {
                    val g: JSONObject = data.optJSONObject(i) ?: continue
                    val no = g.optString("groupNo")
                    list.add(
                        ForwardTarget(
                            isGroup = true, id = no,
                            name = g.optString("name").ifEmpty { no },
                            avatarUrl = g.optString("avatarUrl")
                        )
                    )
                }
                groups = list
            }
            // A failed group request leaves the group section absent and shows no notice.
            override fun onError(code: Int, msg: String) { /* 群列表失败忽略 */ }
        })
    }

    Column(Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        // 标题栏：返回 + 标题
        Box(
            Modifier.fillMaxWidth().statusBarsPadding().height(52.dp),
            contentAlignment = Alignment.TopStart
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = XinYuTheme.colors.textPrimary)
            }
            Text(
                "选择会话",
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // The empty message needs both lists empty and loading finished; before then an empty
        // LazyColumn is drawn.
        if (loaded && friends.isEmpty() && groups.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "暂无可转发的会话",
                    style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 14.sp)
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                if (friends.isNotEmpty()) {
                    item(key = "header_friends") { SectionHeader("好友") }
                    // The "f_" and "g_" prefixes keep a friend and a group with the same id from
                    // clashing as list keys. Ids within one list must still be unique, because
                    // LazyColumn rejects duplicate keys.
                    items(friends, key = { "f_${it.id}" }) { target ->
                        // 回调按 target 记住，保持稳定
                        val openConfirm = remember(target) { { confirmTarget = target } }
                        ForwardTargetRow(target, openConfirm)
                        HorizontalDivider(Modifier.padding(start = 76.dp), color = XinYuTheme.colors.background)
                    }
                }
                if (groups.isNotEmpty()) {
                    item(key = "header_groups") { SectionHeader("群聊") }
                    items(groups, key = { "g_${it.id}" }) { target ->
                        val openConfirm = remember(target) { { confirmTarget = target } }
                        ForwardTargetRow(target, openConfirm)
                        HorizontalDivider(Modifier.padding(start = 76.dp), color = XinYuTheme.colors.background)
                    }
                }
            }
        }
    }

    // 转发确认弹窗
    confirmTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { confirmTarget = null },
            title = { Text("发送给 ${target.name}？") },
            // 按消息类型生成预览，合并/多条消息显示"[聊天记录]"
            text = {
                val preview = when (msgType) {
                    "image" -> "[图片]"
                    "merged", "multi" -> "[聊天记录]"
                    else -> content
                }
                Text(
                    text = preview,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmTarget = null
                    doForward(msgType, content, target)
                    onBack()
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { confirmTarget = null }) { Text("取消") }
            }
        )
    }
}

/** 执行转发：multi 消息逐条按各自的 msgType 发送；其余单条发送。 */
private fun doForward(msgType: String, content: String, target: ForwardTarget) {
    // getInstance returns one shared WebSocket manager, so this function opens no connection of
    // its own.
    val ws = WebSocketManager.getInstance()
    // ok starts true and is only ever set to false. With three items where the second send fails,
    // the first and third are still sent and the error notice is shown.
    var ok = true
    if (msgType == "multi") {
        try {
            // If content is not a valid JSON array, the constructor throws, nothing is sent, and
            // the catch below reports the failure.
            val arr = JSONArray(content)
            for (i in 0 until arr.length()) {
                // Non-object items are skipped without affecting ok. An empty array sends nothing
                // and still reports success.
                val item = arr.optJSONObject(i) ?: continue
                val sent = if (target.isGroup)
                    ws.sendGroupChat(target.id, item.optString("msgType"), item.optString("content"))
                else
                    ws.sendChat(target.id, item.optString("msgType"), item.optString("content"))
                if (!sent) ok = false
            }
        } catch (e: Exception) {
            ok = false
        }
    } else {
        // Every other type, including "image" and "merged", goes out as a single message with its
        // original msgType and content.
        ok = if (target.isGroup) ws.sendGroupChat(target.id, msgType, content)
             else ws.sendChat(target.id, msgType, content)
    }
    // Any failed send or caught exception produces the same error text, whatever the cause.
    if (ok) AppNotice.success("已转发") else AppNotice.error("发送失败，请重新登录")
}

/**
 * Draws a full-width band in the background colour, set apart from the surface, that labels the
 * friends or groups section.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .background(XinYuTheme.colors.background)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp)
    )
}

@Composable
private fun ForwardTargetRow(target: ForwardTarget, onClick: () -> Unit) {
    // clickable comes before padding in the chain, so the whole row, padding included, responds to
    // a tap.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar size, together with the 12 dp spacer and 16 dp start padding, sets where the
        // name text begins in each row.
        AvatarImage(avatarUrl = target.avatarUrl, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            target.name,
            // 单行 + 末尾省略，超长昵称不撑破行宽
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        )
    }
}
