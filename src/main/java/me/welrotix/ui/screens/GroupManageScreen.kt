/*
 * Shows the management page for one group: a switch that mutes every member, and, for the group
 * owner only, the list of group admins with controls to add and remove them. On first composition
 * `load()` fetches the group detail and the member list in two separate `GroupApi` calls, and
 * their callbacks fill the remembered state that the UI reads. `isOwner` and `isOwnerOrAdmin` are
 * recomputed from `myRole` on every recomposition and decide which controls are shown or enabled.
 * Muting updates `mutedAll` directly on success, while admin changes rerun `load()` so that roles
 * come back from the server.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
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
import org.json.JSONObject

/**
 * 群管理页:
 *  - 全员禁言开关
 *  - 群管理员列表 + 添加/移除(仅群主可见)
 */
@Composable
fun GroupManageScreen(
    groupNo: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Kept with `remember` so the same `SessionManager` survives recompositions; the token is read
    // again on each recomposition and becomes an empty string when the session holds none.
    val session = remember { SessionManager(context) }
    val token = session.token ?: ""

    var groupName by remember { mutableStateOf("") }
    // Starts as "member", so the admin section stays hidden and the switch stays disabled until
    // the detail request returns a role.
    var myRole by remember { mutableStateOf("member") }
    var mutedAll by remember { mutableStateOf(false) }
    var members by remember { mutableStateOf<List<GroupMemberItem>>(emptyList()) }
    var showAddAdminDialog by remember { mutableStateOf(false) }

    // Both flags are plain values derived from `myRole`, so they update automatically whenever the
    // detail callback assigns a new role.
    val isOwner = myRole == "owner"
    val isOwnerOrAdmin = myRole == "owner" || myRole == "admin"

    // Sends the detail and member requests independently, with no ordering between them; each
    // callback writes only its own state, and both `onError` handlers do nothing, so the state
    // from the previous load stays on screen.
    fun load() {
        GroupApi.getGroupDetail(token, groupNo, object : ApiClient.ApiCallback {
            override fun onSuccess(data: JSONObject?) {
                data?.let {
                    groupName = it.optString("name")
                    // `optString` gives an empty string for a missing key, and `ifEmpty` maps that
                    // to "member"; any other string, such as an unknown role, is kept as is and
                    // matches neither flag.
                    myRole = it.optString("myRole").ifEmpty { "member" }
                    // A missing `mutedAll` key reads as false.
                    mutedAll = it.optBoolean("mutedAll")
                }
            }
            override fun onError(code: Int, msg: String) {}
        })
        GroupApi.getGroupMembers(token, groupNo, object : ApiClient.ApiArrayCallback {
            override fun onSuccess(data: JSONArray?) {
                // A new list is built on every response; a null array leaves it empty, which
                // clears the members shown.
                val list = mutableListOf<GroupMemberItem>()
                if (data != null) {
                    for (i in 0 until data.length()) {
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than `data.length()`.
                        val m = data.optJSONObject(i) ?: continue
                        list.add(
                            GroupMemberItem(
                                xinyuId = m.optString("xinyuId"),
                                nickname = m.optString("nickname"),
                                avatarUrl = m.optString("avatarUrl"),
                                role = m.optString("role"),
                                muted = m.optBoolean("muted")
                            )
                        )
                    }
                }
                // The whole list is replaced rather than mutated, so Compose sees a new value and
                // recomposes the admin section and dialog.
                members = list
            }
            override fun onError(code: Int, msg: String) {}
        })
    }

    // The `Unit` key runs this once when the screen enters composition; later refreshes come only
    // from the `setAdmin` success callbacks.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.background)
    ) {
        // 顶部栏
        Box(
            modifier = Modifier
                .background(XinYuTheme.colors.surface)
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp)
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "返回",
                    tint = XinYuTheme.colors.textPrimary
                )
            }
            Text(
                text = "群管理",
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                ),
                modifier = Modifier.align(Alignment.Center)
            )
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // 全员禁言开关
            item(key = "mute_all") {
                Column(modifier = Modifier.background(XinYuTheme.colors.surface)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "全员禁言",
                                style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 16.sp)
                            )
                            Text(
                                "开启后仅群主/管理员可发言",
                                style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp)
                            )
                        }
                        // The switch is controlled by `mutedAll`, so a tap does not move it by
                        // itself; it flips only when the server call succeeds, and on error it
                        // stays at the old value.
                        Switch(
                            checked = mutedAll,
                            onCheckedChange = { new ->
                                GroupApi.muteAll(token, groupNo, new, object : ApiClient.ApiCallback {
                                    override fun onSuccess(data: JSONObject?) {
                                        // Set to the requested value rather than reloaded, so the
                                        // detail is not fetched again after muting.
                                        mutedAll = new
                                    }
                                    override fun onError(code: Int, msg: String) {}
                                })
                            },
                            enabled = isOwnerOrAdmin
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // 群管理员(仅群主可见编辑)
            if (isOwner) {
                item(key = "admins") {
                    // Recomputed from `members` each time the item recomposes; for example, roles
                    // [owner, admin, member, admin] produce two admin rows.
                    val admins = members.filter { it.role == "admin" }
                    Column(modifier = Modifier.background(XinYuTheme.colors.surface)) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "群管理员",
                                style = TextStyle(
                                    color = XinYuTheme.colors.textPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            )
                            Spacer(modifier = Modifier.weight(1f))
                            // Only opens the dialog; the dialog's candidate list is computed from
                            // the same `members` state.
                            Row(
                                modifier = Modifier.clickable { showAddAdminDialog = true },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "添加管理员",
                                    modifier = Modifier.height(20.dp),
                                    tint = XinYuTheme.colors.primary
                                )
                                Text(
                                    text = "添加",
                                    style = TextStyle(color = XinYuTheme.colors.primary, fontSize = 14.sp)
                                )
                            }
                        }
                        HorizontalDivider(
                            color = XinYuTheme.colors.background,
                            modifier = Modifier.padding(start = 16.dp)
                        )
                        // Also shown while the member request has not yet returned, because
                        // `members` starts empty.
                        if (admins.isEmpty()) {
                            Text(
                                text = "暂无管理员",
                                style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 14.sp),
                                modifier = Modifier.padding(16.dp)
                            )
                        } else {
                            admins.forEachIndexed { idx, a ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    AvatarImage(avatarUrl = a.avatarUrl, size = 40.dp)
                                    Spacer(modifier = Modifier.width(12.dp))
                                    // Falls back to the `xinyuId` when the nickname is empty, so
                                    // the row is never blank unless both are empty.
                                    Text(
                                        text = a.nickname.ifEmpty { a.xinyuId },
                                        style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // 移除管理员
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "取消管理员",
                                        modifier = Modifier
                                            .height(20.dp)
                                            .clickable {
                                                // Passes false to revoke the admin role; on success
                                                // `load()` refetches both requests, which removes
                                                // the row once the server reports the new role,
                                                // while an error leaves the list unchanged.
                                                GroupApi.setAdmin(
                                                    token, groupNo, a.xinyuId, false,
                                                    object : ApiClient.ApiCallback {
                                                        override fun onSuccess(data: JSONObject?) { load() }
                                                        override fun onError(code: Int, msg: String) {}
                                                    }
                                                )
                                            },
                                        tint = XinYuTheme.colors.textHint
                                    )
                                }
                                // Draws a divider only between rows, not after the last one; the
                                // 68dp start inset equals the 16dp row padding, the 40dp avatar
                                // and the 12dp spacer, so the line starts under the nickname.
                                if (idx < admins.size - 1) {
                                    HorizontalDivider(
                                        color = XinYuTheme.colors.background,
                                        modifier = Modifier.padding(start = 68.dp)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 添加管理员对话框:从普通成员中选择
    if (showAddAdminDialog) {
        // Only members whose role is exactly "member" are offered, so the owner, existing admins
        // and any other role string are excluded.
        val candidates = members.filter { it.role == "member" }
        // The dialog closes on an outside tap, on the single "关闭" button, or when a candidate is
        // picked.
        AlertDialog(
            onDismissRequest = { showAddAdminDialog = false },
            confirmButton = {
                TextButton(onClick = { showAddAdminDialog = false }) { Text("关闭") }
            },
            title = { Text("设为群管理员") },
            text = {
                if (candidates.isEmpty()) {
                    Text("暂无可设置的成员", style = TextStyle(fontSize = 14.sp))
                } else {
                    // Gives the candidate list a fixed 360dp height, so long member lists scroll
                    // inside the dialog.
                    LazyColumn(modifier = Modifier.height(360.dp)) {
                        // Keys by `xinyuId`; lazy list keys must be unique, so two candidates with
                        // the same id would fail here.
                        items(candidates.size, key = { candidates[it].xinyuId }) { idx ->
                            val m = candidates[idx]
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // The dialog closes before the request is sent, so nothing
                                        // waits on the result; the new admin appears only after
                                        // the success callback reruns `load()`.
                                        showAddAdminDialog = false
                                        GroupApi.setAdmin(
                                            token, groupNo, m.xinyuId, true,
                                            object : ApiClient.ApiCallback {
                                                override fun onSuccess(data: JSONObject?) { load() }
                                                override fun onError(code: Int, msg: String) {}
                                            }
                                        )
                                    }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Uses the same 40dp avatar and 12dp gap as the admin rows, so
                                // both lists line up.
                                AvatarImage(avatarUrl = m.avatarUrl, size = 40.dp)
                                Spacer(modifier = Modifier.width(12.dp))
                                // Uses the same nickname-or-id fallback as the admin list, without
                                // a line limit.
                                Text(
                                    text = m.nickname.ifEmpty { m.xinyuId },
                                    style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp)
                                )
                            }
                        }
                    }
                }
            }
        )
    }
}
