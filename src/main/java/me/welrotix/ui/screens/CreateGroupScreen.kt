/*
 * Loads the friend list once and keeps the typed group name and a set of checked friend ids. On
 * submit it posts the trimmed name with those ids to GroupApi.createGroup. While that request
 * runs, creating drives the button's loading state. Success passes the group's number, name and
 * avatar URL to onGroupCreated, whose default just calls onBack; a failed request shows its
 * message as a notice.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.GroupApi
import me.welrotix.business.ImApi
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONArray
import org.json.JSONObject

/** 发起群聊：填写群名、勾选好友，创建后交给 onGroupCreated(groupNo, groupName, avatarUrl)。 */
@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onGroupCreated: (String, String, String) -> Unit = { _, _, _ -> onBack() },
) {
    val context = LocalContext.current
    val session = remember { SessionManager(context) }
    // Without a stored token, the requests go with an empty token string.
    val token = session.token ?: ""
    var name by remember { mutableStateOf("") }
    var friends by remember { mutableStateOf(emptyList<FriendItem>()) }
    var picked by remember { mutableStateOf(emptySet<String>()) }
    var creating by remember { mutableStateOf(false) }

    // The Unit key runs the friend request once, when the screen first enters composition.
    LaunchedEffect(Unit) {
        ImApi.getFriends(token, object : ApiClient.ApiArrayCallback {
            override fun onSuccess(data: JSONArray?) {
                // A null array gives an empty list, entries that are not objects are dropped, and
                // missing fields become empty strings.
                friends = (0 until (data?.length() ?: 0)).mapNotNull { data?.optJSONObject(it) }
                    .map { FriendItem(it.optString("xinyuId"), it.optString("nickname"), it.optString("avatarUrl")) }
            }
            override fun onError(code: Int, msg: String) { AppNotice.error(msg) }
        })
    }

    fun create() {
        val groupName = name.trim()
        // The name is trimmed first, so "  " counts as empty and no request is sent.
        if (groupName.isEmpty()) {
            AppNotice.error("请输入群名称")
            return
        }
        creating = true
        // picked.toList() may be empty; the set holds each id once, so no id is sent twice.
        GroupApi.createGroup(token, groupName, picked.toList(), object : ApiClient.ApiCallback {
            override fun onSuccess(data: JSONObject?) {
                creating = false
                AppNotice.success("群聊已创建")
                // optString gives "" for a missing key, so the typed name is used only when data
                // itself is null; data {"groupNo":"1001"} yields ("1001", "", "").
                onGroupCreated(data?.optString("groupNo").orEmpty(), data?.optString("name") ?: groupName, data?.optString("avatarUrl").orEmpty())
            }
            override fun onError(code: Int, msg: String) {
                creating = false
                AppNotice.error(msg)
            }
        })
    }

    Column(Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().height(52.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                AntdBackIcon(tint = XinYuTheme.colors.textPrimary, size = 22.dp)
            }
            Text("发起群聊", Modifier.align(Alignment.Center),
                style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium))
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)
        // name keeps the raw text; trimming happens only in create().
        AntdInput(value = name, onValueChange = { name = it }, modifier = Modifier.padding(16.dp), placeholder = "请输入群名称", label = "群名称")
        Text("选择好友", Modifier.padding(horizontal = 16.dp), style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp))
        // weight(1f) gives the list the space left over, which keeps the button at the bottom.
        LazyColumn(Modifier.weight(1f)) {
            // LazyColumn keys must be unique, so each xinyuId may appear only once in friends.
            items(friends, key = { it.xinyuId }) { f ->
                val toggle = { picked = if (f.xinyuId in picked) picked - f.xinyuId else picked + f.xinyuId }
                // The row click and the checkbox both call toggle, which removes the id if present
                // and adds it otherwise, so either one flips the same entry.
                Row(Modifier.fillMaxWidth().clickable(onClick = toggle).padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = f.xinyuId in picked, onCheckedChange = { toggle() })
                    AvatarImage(avatarUrl = f.avatarUrl, size = 40.dp)
                    Text(f.nickname, Modifier.padding(start = 12.dp).width(200.dp), style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp))
                }
            }
        }
        // creating is set before the request and cleared in both callbacks.
        AntdButton(text = "创建群聊", onClick = { create() }, modifier = Modifier.padding(16.dp), loading = creating, block = true)
    }
}
