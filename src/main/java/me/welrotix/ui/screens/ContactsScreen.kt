/*
 * Renders the contacts tab: a top bar with scan and add-friend buttons, three fixed entry rows, a
 * lazy list of friends, and dialogs for long-press actions, delete and blacklist. ContactsScreen
 * owns the friend list and pending-request count as Compose state. loadFriends and
 * loadRequestCount write into that state from ImApi callbacks, and refreshAll runs both. A refresh
 * happens once on entering composition, after a successful delete or blacklist call, and through a
 * FriendEventListener registered on the WebSocketManager singleton. Three nullable FriendItem
 * states drive the dialogs: a non-null value shows the matching dialog for that friend.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ContactsScreen(
    onNavigateToChat: (String, String, String) -> Unit,
    onNavigateToAddFriend: () -> Unit,
    onNavigateToFriendRequests: () -> Unit,
    onNavigateToBlacklist: () -> Unit,
    onNavigateToGroupList: () -> Unit,
    onNavigateToScan: () -> Unit,
) {
    val context = LocalContext.current
    val session = remember { SessionManager(context) }
    // The token is read again on every recomposition and falls back to an empty string. Both
    // loaders return early on an empty token, so without one no request is sent and the list and
    // badge keep their initial values.
    val token = session.getToken() ?: ""

    // The state object is held rather than only delegated because the loaders and the listener
    // need it in order to write results from their callbacks. The list may be null, so the list
    // rendering goes through orEmpty().
    val friendsState = remember { mutableStateOf<List<FriendItem>?>(emptyList()) }
    val friends by friendsState
    // This holder is passed by reference to the loaders and the listener, just like the list
    // state.
    val friendRequestCountState = remember { mutableIntStateOf(0) }
    val friendRequestCount by friendRequestCountState
    // Each of these three states shows its dialog when non-null. The action dialog clears itself
    // before it sets a confirm state, so that path shows only one dialog at a time.
    var showActionDialog by remember { mutableStateOf<FriendItem?>(null) }
    var showDeleteConfirm by remember { mutableStateOf<FriendItem?>(null) }
    var showBlacklistConfirm by remember { mutableStateOf<FriendItem?>(null) }

    // 刷新好友列表和申请数
    fun refreshAll() = refreshAll(token, friendsState, friendRequestCountState)

    // 进入 Tab 时查询一次
    LaunchedEffect(Unit) {
        // The Unit key runs this once each time the screen enters composition. It calls the local
        // no-argument refreshAll, which forwards to the three-argument top-level overload.
        refreshAll()
    }

    // 监听对方同意/删除好友事件，实时刷新
    DisposableEffect(Unit) {
        // The listener gets the same state holders, so server-pushed events update the list and
        // badge in place. It captures the token read at first composition, and because the effect
        // is keyed on Unit, a later token change does not reach it.
        val listener = FriendEventListener(token, friendsState, friendRequestCountState)
        WebSocketManager.getInstance().addListener(listener)
        RemoveListenerOnDispose(listener)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.surface)
    ) {
        // 顶栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp),
        ) {
            // The title is centred in the Box independently of the action Row pinned to CenterEnd,
            // so the icons do not shift it.
            Text(
                text = "联系人",
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    color = XinYuTheme.colors.textPrimary,
                ),
            )

            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
            ) {
                IconButton(onClick = onNavigateToScan) {
                    Icon(
                        imageVector = Icons.Filled.QrCodeScanner,
                        contentDescription = "扫一扫",
                        tint = XinYuTheme.colors.textPrimary,
                    )
                }
                IconButton(onClick = onNavigateToAddFriend) {
                    Icon(
                        imageVector = Icons.Filled.PersonAdd,
                        contentDescription = "添加好友",
                        tint = XinYuTheme.colors.textPrimary,
                    )
                }
            }
        }

        HorizontalDivider(color = XinYuTheme.colors.divider)

        // 入口列表 + 好友列表
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // 新的朋友入口
            item(key = "entry_requests") {
                // The badge comes from the request count that loadRequestCount fills; EntryRow
                // hides it while the count is zero.
                EntryRow(
                    title = "新的朋友",
                    badgeCount = friendRequestCount,
                    onClick = onNavigateToFriendRequests,
                )
                // The divider is drawn in the background colour and inset by 76dp from the start.
                HorizontalDivider(color = XinYuTheme.colors.background, modifier = Modifier.padding(start = 76.dp))
            }
            // 群聊入口
            item(key = "entry_groups") {
                // The group and blacklist entries pass a fixed 0, so they never show a badge.
                EntryRow(
                    title = "群聊",
                    badgeCount = 0,
                    onClick = onNavigateToGroupList,
                )
                HorizontalDivider(color = XinYuTheme.colors.background, modifier = Modifier.padding(start = 76.dp))
            }
            // 黑名单入口
            item(key = "entry_blacklist") {
                EntryRow(
                    title = "黑名单",
                    badgeCount = 0,
                    onClick = onNavigateToBlacklist,
                )
                HorizontalDivider(color = XinYuTheme.colors.background, modifier = Modifier.padding(start = 76.dp))
            }
            // LazyColumn keys must be unique, so two server entries with the same xinyuId would
            // make Compose throw. A tap passes id, nickname and avatar, in that order, to the chat
            // route.
            items(friends.orEmpty(), key = { it.xinyuId }) { friend ->
                FriendRow(
                    friend = friend,
                    onClick = { onNavigateToChat(friend.xinyuId, friend.nickname, friend.avatarUrl) },
                    onLongClick = { showActionDialog = friend },
                )
            }
        }
    }

    // 操作菜单
    showActionDialog?.let { friend ->
        AlertDialog(
            onDismissRequest = { showActionDialog = null },
            title = {
                Text(
                    text = friend.nickname.ifEmpty { friend.xinyuId },
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
                )
            },
            text = {
                Text("新语号：${friend.xinyuId}")
            },
            dismissButton = {
                Row {
                    // Blacklist closes the action menu and opens the blacklist confirm dialog for
                    // the same friend.
                    TextButton(onClick = {
                        showActionDialog = null
                        showBlacklistConfirm = friend
                    }) {
                        Text("拉黑")
                    }
                    TextButton(onClick = { showActionDialog = null }) {
                        Text("取消")
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showActionDialog = null
                    showDeleteConfirm = friend
                }) {
                    // Delete is the confirm slot, drawn in red, and it hands the friend on to the
                    // delete confirm dialog.
                    Text(
                        text = "删除好友",
                        color = Color.Red,
                    )
                }
            },
        )
    }

    // 删除确认
    showDeleteConfirm?.let { friend ->
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = null },
            title = { Text("删除好友") },
            text = { Text("删除后将自动解除屏蔽关系，确定删除吗？") },
            confirmButton = {
                TextButton(onClick = {
                    ImApi.deleteFriend(token, friend.xinyuId, object : ApiClient.ApiCallback {
                        // On success the dialog closes and both the friend list and the request
                        // count are reloaded, so the removed friend disappears from the list.
                        override fun onSuccess(data: JSONObject?) {
                            showDeleteConfirm = null
                            refreshAll()
                        }

                        // On failure the dialog just closes. No message is shown and the list
                        // keeps its current content.
                        override fun onError(code: Int, msg: String) {
                            showDeleteConfirm = null
                        }
                    })
                }) {
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = null }) {
                    Text("取消")
                }
            },
        )
    }

    // 拉黑确认
    showBlacklistConfirm?.let { friend ->
        AlertDialog(
            onDismissRequest = { showBlacklistConfirm = null },
            title = { Text("拉入黑名单") },
            text = { Text("拉入黑名单将同时屏蔽对方，确定吗？") },
            confirmButton = {
                TextButton(onClick = {
                    ImApi.addBlacklist(token, friend.xinyuId, object : ApiClient.ApiCallback {
                        // On success the list is refreshed, which lets the server's updated friend
                        // list remove or keep the blacklisted user.
                        override fun onSuccess(data: JSONObject?) {
                            showBlacklistConfirm = null
                            refreshAll()
                        }

                        // On failure the dialog closes silently, just as the delete path does.
                        override fun onError(code: Int, msg: String) {
                            showBlacklistConfirm = null
                        }
                    })
                }) {
                    Text("确定")
                }
            },
            dismissButton = {
                TextButton(onClick = { showBlacklistConfirm = null }) {
                    Text("取消")
                }
            },
        )
    }
}

/**
 * Fetches the friend list and replaces the whole state value with it. Array elements that are not
 * JSON objects are skipped. optString yields an empty string for a missing key, so FriendItem
 * fields are never null. For example, [{"xinyuId":"a"}, 5] gives one item with xinyuId "a" and an
 * empty nickname and avatarUrl.
 */
internal fun loadFriends(token: String, friends: MutableState<List<FriendItem>?>) {
    // An empty token sends no request and leaves the state unchanged.
    if (token.isEmpty()) return
    ImApi.getFriends(token, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val list = mutableListOf<FriendItem>()
            data?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { item ->
                        list.add(
                            FriendItem(
                                xinyuId = item.optString("xinyuId"),
                                nickname = item.optString("nickname"),
                                avatarUrl = item.optString("avatarUrl"),
                            )
                        )
                    }
                }
            }
            // This always assigns a fresh list. A null array therefore clears the displayed
            // friends instead of keeping the old ones.
            friends.value = list
        }

        // Errors are ignored, so the previously shown list stays in place.
        override fun onError(code: Int, msg: String) {}
    })
}

/**
 * The badge count is simply the length of the returned request array, so every element counts. For
 * example, three elements show "3" and a null array shows 0.
 */
internal fun loadRequestCount(token: String, requestCount: MutableIntState) {
    if (token.isEmpty()) return
    ImApi.getFriendRequests(token, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            // Only the size of the request array is used; the entries themselves are not read
            // here.
            requestCount.intValue = data?.length() ?: 0
        }

        // On error the previous count is kept.
        override fun onError(code: Int, msg: String) {}
    })
}

// 刷新好友列表和申请数
internal fun refreshAll(token: String, friends: MutableState<List<FriendItem>?>, requestCount: MutableIntState) {
    // These are two independent requests, and nothing orders their completions. The list and the
    // badge may update in either order.
    loadFriends(token, friends)
    loadRequestCount(token, requestCount)
}

/**
 * This writes the delete-confirm state directly; passing null closes that dialog.
 */
internal fun setConfirmDelete(state: MutableState<FriendItem?>, value: FriendItem?) { state.value = value }

/**
 * This is the same pattern as setConfirmDelete, for the blacklist-confirm state.
 */
internal fun setConfirmBlock(state: MutableState<FriendItem?>, value: FriendItem?) { state.value = value }

/**
 * The parameter is non-null, so this can only open the action dialog for a friend and never close
 * it.
 */
internal fun setActionTarget(state: MutableState<FriendItem?>, value: FriendItem) { state.value = value }

/**
 * A full-width clickable row with a title that takes the remaining width, an optional red count
 * badge, and a trailing arrow.
 */
@Composable
private fun EntryRow(
    title: String,
    badgeCount: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = TextStyle(fontSize = 16.sp, color = XinYuTheme.colors.textPrimary),
            modifier = Modifier.weight(1f),
        )
        // Zero and negative counts both hide the badge and the spacer after it.
        if (badgeCount > 0) {
            Box(
                modifier = Modifier
                    .background(
                        color = AntdDanger,
                        shape = RoundedCornerShape(9.dp),
                    )
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The badge text is capped: 99 shows as "99" and 100 or more shows as "99+".
                Text(
                    text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                    style = TextStyle(fontSize = 11.sp, color = Color.White),
                )
            }
            // This spacer is added only when a badge is present, which keeps the arrow flush
            // otherwise.
            Spacer(modifier = Modifier.width(6.dp))
        }
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = XinYuTheme.colors.textHint,
        )
    }
}

/**
 * The opt-in is needed because combinedClickable is marked experimental. A tap and a long press go
 * to separate callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FriendRow(
    friend: FriendItem,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The layout is a 48dp avatar, a 12dp gap, and a weighted column that holds the display name
    // and the id line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarImage(avatarUrl = friend.avatarUrl, size = 48.dp)

        Spacer(modifier = Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            // An empty nickname falls back to the xinyuId, and long names are cut to one line with
            // an ellipsis.
            Text(
                text = friend.nickname.ifEmpty { friend.xinyuId },
                style = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = XinYuTheme.colors.textPrimary,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "新语号：${friend.xinyuId}",
                style = TextStyle(
                    fontSize = 13.sp,
                    color = XinYuTheme.colors.textHint,
                ),
            )
        }
    }
}

/**
 * The icon's tint is read from XinYuTheme at composition time, so it follows whichever theme wraps
 * the place where it is invoked.
 */
private val scanIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.QrCodeScanner,
        contentDescription = "扫一扫",
        tint = XinYuTheme.colors.textPrimary
    )
}

/**
 * Like scanIcon, but with the Add icon and an add-friend description.
 */
private val addFriendIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = "添加朋友",
        tint = XinYuTheme.colors.textPrimary
    )
}

/**
 * Title content for a delete-friend dialog, using the same text style as the action menu title.
 */
private val deleteFriendTitle: @Composable () -> Unit = {
    Text("删除好友", style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))
}

private val deleteFriendMessage: @Composable () -> Unit = {
    Text("确定删除该好友吗？删除后如需再次联系，需重新添加好友。")
}

/**
 * The RowScope receiver matches the content slot type of TextButton, so it can be passed straight
 * in as button content.
 */
private val deleteFriendButtonText: @Composable RowScope.() -> Unit = {
    Text("删除好友", color = AntdDanger)
}

/**
 * Unlike the red delete label, this uses the primary text colour.
 */
private val blockButtonText: @Composable RowScope.() -> Unit = {
    Text("拉黑", color = XinYuTheme.colors.textPrimary)
}

/**
 * The cancel labels use the hint colour to set them apart from the action labels.
 */
private val cancelDeleteFriendText: @Composable RowScope.() -> Unit = {
    Text("取消", color = XinYuTheme.colors.textHint)
}

private val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text("删除", color = AntdDanger)
}

private val cancelDeleteText: @Composable RowScope.() -> Unit = {
    Text("取消", color = XinYuTheme.colors.textHint)
}

/**
 * Title content for a blacklist dialog.
 */
private val blockTitle: @Composable () -> Unit = {
    Text("加入黑名单", style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium))
}

private val blockMessage: @Composable () -> Unit = {
    Text("确定将该用户加入黑名单吗？加入黑名单后将无法接收对方的消息。")
}

/**
 * The confirm label is drawn in the theme's primary colour.
 */
private val confirmButtonText: @Composable RowScope.() -> Unit = {
    Text("确定", color = XinYuTheme.colors.primary)
}

private val cancelBlockButtonText: @Composable RowScope.() -> Unit = {
    Text("取消", color = XinYuTheme.colors.textHint)
}
