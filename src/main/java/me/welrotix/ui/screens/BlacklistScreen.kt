/*
 * Shows the signed-in user's blacklist as a scrolling list where each entry can be removed. Two
 * remembered states, the entries and a loaded flag, are shared between the composable and
 * loadBlacklist, whose network callbacks write them. The first composition starts one fetch. Each
 * successful removal triggers a full refetch rather than a local edit, so the screen always
 * mirrors the server's answer.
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
import androidx.compose.foundation.layout.size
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
fun BlacklistScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val session = remember { SessionManager(context) }
    // With no stored token this is an empty string, and loadBlacklist then returns before any
    // request, leaving loaded false and the list empty.
    val token = session.token ?: ""

    // Remembered so the fetched entries survive recomposition; callbacks replace the whole list
    // rather than mutating it.
    val blacklist = remember { mutableStateOf<List<BlacklistItem>>(emptyList()) }
    // Separates "no answer yet" from "answered with nothing", so the empty message is not shown
    // while the request is in flight.
    val loaded = remember { mutableStateOf(false) }

    // The Unit key makes this run once per entry into composition; the call only starts the
    // request, and results arrive later through its callback.
    LaunchedEffect(Unit) { loadBlacklist(token, blacklist, loaded) }

    Column(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().height(52.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.Default.ArrowBack, "返回", tint = XinYuTheme.colors.textPrimary, modifier = Modifier.size(22.dp))
            }
            Text("黑名单", style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium), modifier = Modifier.align(Alignment.Center))
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // Both conditions are needed: before loading finishes an empty LazyColumn renders instead,
        // and after an error with no prior entries the empty message appears.
        if (loaded.value && blacklist.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("黑名单为空", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 14.sp))
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Lazy list keys must be unique, so each xinyuId is expected to appear at most
                // once in the fetched data.
                items(blacklist.value, key = { it.xinyuId }) { item ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AvatarImage(avatarUrl = item.avatarUrl, size = 48.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // optString yields an empty string for a missing nickname, in which
                            // case the id is shown as the title instead.
                            Text(item.nickname.ifEmpty { item.xinyuId }, style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.height(2.dp))
                            Text("新语号：${item.xinyuId}", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp))
                        }
                        Spacer(Modifier.width(8.dp))
                        AntdButton(
                            text = "移出黑名单",
                            onClick = {
                                ImApi.removeBlacklist(token, item.xinyuId, object : ApiClient.ApiCallback {
                                    override fun onSuccess(data: JSONObject?) {
                                        AppNotice.success("已移出黑名单")
                                        // Refetches the whole list so the removed row disappears
                                        // only once the server's new list arrives.
                                        loadBlacklist(token, blacklist, loaded)
                                    }
                                    // On failure the list is left as it was and only the message
                                    // is shown.
                                    override fun onError(code: Int, msg: String) { AppNotice.error(msg) }
                                })
                            },
                            type = AntdButtonType.Default
                        )
                    }
                    // The 76dp inset equals 16dp row padding plus the 48dp avatar plus the 12dp
                    // spacer, so the divider starts under the text column.
                    HorizontalDivider(modifier = Modifier.padding(start = 76.dp), color = XinYuTheme.colors.background)
                }
            }
        }
    }
}

/**
 * Fetches the list and writes both states from the callback; the empty-token guard means no
 * callback runs and nothing changes.
 */
private fun loadBlacklist(token: String, blacklist: MutableState<List<BlacklistItem>>, loaded: MutableState<Boolean>) {
    if (token.isEmpty()) return
    ImApi.getBlacklist(token, object : ApiClient.ApiArrayCallback {
        override fun onSuccess(data: JSONArray?) {
            val list = mutableListOf<BlacklistItem>()
            if (data != null) {
                for (i in 0 until data.length()) {
                    // Elements that are not JSON objects are skipped instead of aborting the whole
                    // parse.
                    val u = data.optJSONObject(i) ?: continue
                    list.add(BlacklistItem(u.optString("xinyuId"), u.optString("nickname"), u.optString("avatarUrl")))
                }
            }
            // Assigning a new list object is what triggers recomposition of the screen.
            blacklist.value = list
            loaded.value = true
        }
        // An error still ends the loading phase but keeps any previously shown entries, so a
        // failed reload after a removal leaves the old rows visible.
        override fun onError(code: Int, msg: String) { loaded.value = true }
    })
}
