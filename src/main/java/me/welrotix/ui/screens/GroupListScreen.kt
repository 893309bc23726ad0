/*
 * Shows the signed-in user's group chats as a scrollable list and passes taps to navigation
 * callbacks supplied by the caller. On first composition it reads the stored token, asks GroupApi
 * for the groups, and turns each JSON object into a GroupItem held in Compose state, so the list
 * recomposes when the callback assigns it. A loaded flag separates "still waiting" from "finished
 * with nothing", and only the latter shows the empty hint. The top bar's add button opens a dialog
 * whose buttons hand off to the create or join callbacks. Tapping a row passes its group number,
 * name and avatar URL to onOpenGroup.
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
import androidx.compose.material.icons.filled.Add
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
import me.welrotix.business.GroupApi
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONArray

@Composable
fun GroupListScreen(
    onBack: () -> Unit,
    onOpenGroup: (String, String, String) -> Unit,
    onCreateGroup: () -> Unit,
    onJoinGroup: () -> Unit,
) {
    val ctx = LocalContext.current
    // The SessionManager is remembered, so it is built once per entry into composition, while the
    // token is reread on every recomposition and falls back to an empty string when none is
    // stored.
    val session = remember { SessionManager(ctx) }
    val token = session.getToken() ?: ""
    // Only the request callback writes groups and loaded, and each assignment triggers
    // recomposition of the header, hint and list below.
    var groups by remember { mutableStateOf(emptyList<GroupItem>()) }
    var loaded by remember { mutableStateOf(false) }
    var showCreateDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, the request runs once when the screen enters composition and does not rerun
    // if the token changes later. With an empty token it returns early and loaded stays false, so
    // the screen shows an empty list rather than the empty hint.
    LaunchedEffect(Unit) {
        if (token.isEmpty()) return@LaunchedEffect
        GroupApi.getGroups(token, object : ApiClient.ApiArrayCallback {
            override fun onSuccess(data: JSONArray?) {
                val list = mutableListOf<GroupItem>()
                data?.let {
                    for (i in 0 until it.length()) {
                        // Array entries that are not JSON objects are skipped. The opt getters
                        // turn missing fields into empty strings, or 0 for memberCount.
                        val obj = it.optJSONObject(i) ?: continue
                        list.add(
                            GroupItem(
                                groupNo = obj.optString("groupNo"),
                                name = obj.optString("name"),
                                avatarUrl = obj.optString("avatarUrl"),
                                memberCount = obj.optInt("memberCount"),
                                role = obj.optString("role")
                            )
                        )
                    }
                }
                // The whole list is replaced in one assignment. A null array yields an empty list,
                // which together with loaded shows the empty hint.
                groups = list
                loaded = true
            }

            override fun onError(code: Int, msg: String) {
                // On failure the previous list is kept, which is empty on first load, so setting
                // loaded makes the empty hint appear and no error text is shown.
                loaded = true
            }
        })
    }

    Column(Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        Box(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp)
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                AntdBackIcon(tint = XinYuTheme.colors.textPrimary, size = 22.dp)
            }
            Text(
                "群聊",
                Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                )
            )
            // The add button does not create a group directly; it only raises the dialog flag, and
            // the choice is made in the dialog at the bottom.
            IconButton(
                onClick = { showCreateDialog = true },
                modifier = Modifier.align(Alignment.CenterEnd)
            ) {
                Icon(Icons.Default.Add, contentDescription = "发起或加入群聊", tint = XinYuTheme.colors.textPrimary)
            }
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // The empty hint only shows once loading has finished
        if (loaded && groups.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "暂无群聊，点击右上角发起或加入",
                    style = TextStyle(
                        color = XinYuTheme.colors.textHint,
                        fontSize = 14.sp
                    )
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by groupNo, so group numbers must be unique within the list,
                // because LazyColumn rejects duplicate keys.
                items(groups, key = { it.groupNo }) { g ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenGroup(g.groupNo, g.name, g.avatarUrl) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AvatarImage(avatarUrl = g.avatarUrl, size = 48.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // A group with an empty name shows its group number instead, so name
                            // "" with groupNo "1001" renders as "1001".
                            Text(
                                g.name.ifEmpty { g.groupNo },
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = TextStyle(
                                    color = XinYuTheme.colors.textPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                            Spacer(Modifier.height(2.dp))
                            // The subtitle joins the group number and member count, and a count
                            // missing from the JSON renders as 0.
                            Text(
                                "群号：${g.groupNo} · ${g.memberCount}人",
                                style = TextStyle(
                                    color = XinYuTheme.colors.textHint,
                                    fontSize = 13.sp
                                )
                            )
                        }
                    }
                    // The 76 dp start inset equals the row's 16 dp padding plus the 48 dp avatar
                    // plus the 12 dp spacer, so the divider starts under the text column and not
                    // under the avatar.
                    HorizontalDivider(
                        Modifier.padding(start = 76.dp),
                        color = XinYuTheme.colors.background
                    )
                }
            }
        }
    }

    // Choice between creating a new group and joining an existing one
    if (showCreateDialog) {
        // Each action button clears showCreateDialog before calling out, so the dialog is already
        // closed when navigation happens. Dismissing by tapping outside only clears the flag.
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = { Text("群聊") },
            text = { Text("发起新的群聊，或按群号加入已有群聊") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCreateDialog = false
                        onCreateGroup()
                    }
                ) { Text("发起群聊") }
            },
            dismissButton = {
                Row {
                    // The dismiss slot holds two buttons in a Row: join hands off to onJoinGroup,
                    // and the last button only closes the dialog without any callback.
                    TextButton(
                        onClick = {
                            showCreateDialog = false
                            onJoinGroup()
                        }
                    ) { Text("加入群聊") }
                    TextButton(onClick = { showCreateDialog = false }) { Text("取消") }
                }
            }
        )
    }
}
