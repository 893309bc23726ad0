/*
 * Shows the user's incoming friend requests and lets them accept or reject pending ones. On first
 * composition it fetches the list through ImApi with the saved session token and parses each JSON
 * object into a FriendRequestItem. The items go into Compose state that the list reads. Accepting
 * or rejecting sends a request for that one item and, on success, rewrites only its status in the
 * same state, so the row swaps its buttons for a status label without a reload. Errors from either
 * call are only shown through AppNotice.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.welrotix.business.ImApi
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun FriendRequestsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one SessionManager across recompositions, while the token is read again on
    // each recomposition.
    val sessionManager = remember { SessionManager(context) }
    // A missing token becomes an empty string, so loadFriendRequests returns without a request and
    // loaded stays false; the screen then shows an empty list, not the empty-state text.
    val token = sessionManager.getToken() ?: ""
    // The helper functions below write requests and loaded from their callbacks, and the UI only
    // reads them.
    val requests = remember { mutableStateOf<List<FriendRequestItem>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        loadFriendRequests(token, requests, loaded)
    }

    Column(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        // 顶部导航栏
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp),
            contentAlignment = Alignment.TopStart
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "返回",
                    tint = XinYuTheme.colors.textPrimary
                )
            }
            Text(
                text = "新的朋友",
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                ),
                modifier = Modifier.align(Alignment.Center)
            )
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // Both flags are needed: before the first response loaded is false, so an empty list is
        // shown instead of an early empty-state message.
        if (loaded.value && requests.value.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无好友申请",
                    style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 14.sp)
                )
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Request ids serve as row keys, so they must be unique in the list, since Compose
                // rejects duplicate keys.
                items(requests.value, key = { it.id }) { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AvatarImage(
                            avatarUrl = item.fromAvatarUrl,
                            size = 48.dp
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            // Falls back to fromXinyuId when the nickname is empty, which is also
                            // what optString yields for a missing field.
                            Text(
                                text = item.fromNickname.ifEmpty { item.fromXinyuId },
                                style = TextStyle(
                                    color = XinYuTheme.colors.textPrimary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                ),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            if (item.message.isNotEmpty()) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = item.message,
                                    style = TextStyle(
                                        color = XinYuTheme.colors.textHint,
                                        fontSize = 13.sp
                                    ),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        // Status 0 gets both action buttons and 1 gets the accepted label. Any
                        // other value, including the 2 that respond sets, gets the rejected label.
                        // An object without a status field parses as 0 and so appears pending.
                        when (item.status) {
                            0 -> Row(verticalAlignment = Alignment.Top) {
                                AntdButton(
                                    text = "同意",
                                    onClick = { respond(token, requests, item, true) }
                                )
                                Spacer(Modifier.width(8.dp))
                                AntdButton(
                                    text = "拒绝",
                                    onClick = { respond(token, requests, item, false) },
                                    type = AntdButtonType.Default
                                )
                            }
                            1 -> Text(
                                "已同意",
                                style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp)
                            )
                            else -> Text(
                                "已拒绝",
                                style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp)
                            )
                        }
                    }
                    // The 76.dp inset is the 16.dp row padding plus the 48.dp avatar plus the
                    // 12.dp spacer, so the divider starts under the text column.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 76.dp),
                        color = XinYuTheme.colors.background
                    )
                }
            }
        }
    }
}

private fun loadFriendRequests(
    token: String,
    requests: MutableState<List<FriendRequestItem>>,
    loaded: MutableState<Boolean>
) {
    // This early return skips setting loaded, which keeps the empty-state text hidden.
    if (token.isEmpty()) return
    ImApi.getFriendRequests(token, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val items = mutableListOf<FriendRequestItem>()
            if (data != null) {
                for (i in 0 until data.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // list.
                    val obj = data.optJSONObject(i) ?: continue
                    // Missing numbers become 0 and missing strings become empty; for example, an
                    // object holding only id 7 gives a pending item with blank names and message.
                    items.add(FriendRequestItem(
                        id = obj.optLong("id"),
                        fromXinyuId = obj.optString("fromXinyuId"),
                        fromNickname = obj.optString("fromNickname"),
                        fromAvatarUrl = obj.optString("fromAvatarUrl"),
                        message = obj.optString("message"),
                        createdAt = obj.optLong("createdAt"),
                        status = obj.optInt("status")
                    ))
                }
            }
            // Replaces the whole list, and a null array still lands here as an empty list, so the
            // empty-state text appears.
            requests.value = items
            loaded.value = true
        }
        override fun onError(code: Int, msg: String) {
            // On failure the list stays as it was (empty on first load), and the error notice
            // tells why.
            loaded.value = true
            AppNotice.error(msg)
        }
    })
}

/**
 * Sends an accept or reject for one request and changes local state only on success; on error the
 * item keeps its status and its buttons.
 */
private fun respond(
    token: String,
    requests: MutableState<List<FriendRequestItem>>,
    item: FriendRequestItem,
    accept: Boolean
) {
    ImApi.respondFriendRequest(token, item.id, accept, object : ApiClient.ApiCallback {
        override fun onSuccess(data: JSONObject?) {
            // Builds a new list rather than mutating the old one, so the state change is seen.
            // Only the matching id changes: accept sets 1 and reject sets 2, so rejecting id 7
            // turns its status from 0 to 2.
            requests.value = requests.value.map {
                if (it.id == item.id) it.copy(status = if (accept) 1 else 2) else it
            }
            AppNotice.success(if (accept) "已同意" else "已拒绝")
        }
        override fun onError(code: Int, msg: String) {
            AppNotice.error(msg)
        }
    })
}
