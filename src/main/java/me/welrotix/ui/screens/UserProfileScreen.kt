/*
 * Shows another user's profile page. On entry it fetches the profile and the signed-in user's
 * friend list with the stored session token, and renders the avatar, name and ID once the profile
 * request finishes. The actions offered depend on the relationship: none for yourself, chat,
 * delete, blacklist and report for a friend, and a friend-request dialog for anyone else. All
 * screen state lives in remembered MutableState holders that the API callbacks write into. The
 * report action passes its target through ReportTargetHolder, so those fields have to be set
 * before onNavigateToReport runs.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.welrotix.business.ImApi
import me.welrotix.business.ReportTargetHolder
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONArray
import org.json.JSONObject

/** 新语：别人的个人主页 */
@Composable
fun UserProfileScreen(
    xinyuId: String,
    onBack: () -> Unit,
    onNavigateToChat: (String, String, String) -> Unit,
    onNavigateToReport: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // The SessionManager is remembered, so it is built once per composition, while the token and
    // current user below are read again on every recomposition.
    val sm = remember { SessionManager(ctx) }
    // A missing token becomes an empty string. The effect below treats that as signed out and
    // skips both requests, so loaded stays false and only the header is drawn.
    val token = sm.getToken().orEmpty()
    val self = sm.getCurrentUser()
    val selfId = self?.xinyuId.orEmpty()
    // This is the name used in the default request message: the nickname if it is non-empty, else
    // the own ID. For example, an empty nickname with ID "abc" yields "我是 abc".
    val selfName = self?.nickname?.takeIf { it.isNotEmpty() } ?: selfId

    val nickname = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    // This gates the profile body. It is set on both success and error of the profile request, so
    // a failed fetch still shows the page with the ID as the name.
    val loaded = remember { mutableStateOf(false) }
    // This stays false until the friend list arrives, so the add button can show briefly before
    // friend actions replace it.
    val isFriend = remember { mutableStateOf(false) }
    val showRequestDialog = remember { mutableStateOf(false) }
    val requestMessage = remember { mutableStateOf("") }
    // While true, both dialog buttons are disabled and dismissal is ignored, so one request is in
    // flight at a time.
    val sending = remember { mutableStateOf(false) }

    // The effect is keyed on xinyuId, so opening a different user reruns both requests. The two
    // calls are independent and their callbacks may land in either order.
    LaunchedEffect(xinyuId) {
        if (token.isEmpty()) return@LaunchedEffect
        ImApi.getUserProfile(token, xinyuId, object : ApiClient.ApiCallback {
            override fun onSuccess(data: JSONObject?) {
                if (data != null) {
                    // org.json optString returns an empty string for a missing key, which the name
                    // display below replaces with the ID.
                    nickname.value = data.optString("nickname")
                    avatarUrl.value = data.optString("avatarUrl")
                }
                loaded.value = true
            }

            override fun onError(code: Int, msg: String) {
                loaded.value = true
                // The page still renders after a failure, and the error text is shown as a notice.
                AppNotice.error(msg)
            }
        })
        // Friendship is found by scanning the list for a matching xinyuId. With entries "a" and
        // "b" and xinyuId "b", the loop stops at index 1 with found true.
        ImApi.getFriends(token, object : ApiClient.ApiArrayCallback {
            override fun onSuccess(data: JSONArray?) {
                var found = false
                if (data != null) {
                    for (i in 0 until data.length()) {
                        // Entries that are not JSON objects come back as null and are skipped.
                        val f = data.optJSONObject(i)
                        if (f != null && f.optString("xinyuId") == xinyuId) {
                            found = true
                            break
                        }
                    }
                }
                isFriend.value = found
            }

            // On failure isFriend keeps its last value, false on first load, so the add button is
            // offered.
            override fun onError(code: Int, msg: String) = Unit
        })
    }

    Column(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp),
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回",
                    tint = XinYuTheme.colors.textPrimary, modifier = Modifier.size(22.dp))
            }
            Text(
                "个人主页",
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        // Until the profile request finishes, nothing is shown below the header.
        if (loaded.value) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AvatarImage(avatarUrl = avatarUrl.value, size = 90.dp)
                Spacer(Modifier.height(16.dp))
                // An empty nickname falls back to the ID.
                Text(nickname.value.ifEmpty { xinyuId }, style = TextStyle(color = XinYuTheme.colors.textPrimary,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold))
                Spacer(Modifier.height(8.dp))
                Text("新语号：$xinyuId", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 15.sp))
                Spacer(Modifier.height(32.dp))

                // Branch order matters. The self check comes first, so your own profile never
                // shows friend actions even if your ID were in the friend list.
                when {
                    xinyuId == selfId -> Text(
                        "这是你自己",
                        style = TextStyle(
                            color = XinYuTheme.colors.textHint,
                            fontSize = 14.sp,
                        ),
                    )
                    isFriend.value -> {
                        // The chat route receives the nickname and avatar exactly as loaded, which
                        // may be empty strings if the profile fetch failed.
                        AntdButton(
                            text = "发消息",
                            onClick = { onNavigateToChat(xinyuId, nickname.value, avatarUrl.value) },
                            block = true,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            AntdButton(
                                text = "删除好友",
                                onClick = {
                                    ImApi.deleteFriend(token, xinyuId, object : ApiClient.ApiCallback {
                                        override fun onSuccess(data: JSONObject?) {
                                            AppNotice.success("已删除好友")
                                            // After a successful delete the screen closes. On
                                            // error it stays open with a notice.
                                            onBack()
                                        }

                                        override fun onError(code: Int, msg: String) {
                                            AppNotice.error(msg)
                                        }
                                    })
                                },
                                modifier = Modifier.weight(1f),
                                type = AntdButtonType.Default,
                            )
                            Spacer(Modifier.width(12.dp))
                            AntdButton(
                                text = "拉黑",
                                onClick = {
                                    ImApi.addBlacklist(token, xinyuId, object : ApiClient.ApiCallback {
                                        override fun onSuccess(data: JSONObject?) {
                                            AppNotice.success("已加入黑名单")
                                            // The blacklist action behaves like delete: it leaves
                                            // the screen on success and shows the error otherwise.
                                            onBack()
                                        }

                                        override fun onError(code: Int, msg: String) {
                                            AppNotice.error(msg)
                                        }
                                    })
                                },
                                modifier = Modifier.weight(1f),
                                type = AntdButtonType.Danger,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // The report target is handed over through the shared holder rather than
                        // through navigation arguments. Evidence is reset to an empty list so
                        // nothing from an earlier report carries over.
                        AntdButton(
                            text = "举报",
                            onClick = {
                                ReportTargetHolder.targetId = xinyuId
                                ReportTargetHolder.targetName = nickname.value
                                ReportTargetHolder.evidence = emptyList()
                                onNavigateToReport()
                            },
                            type = AntdButtonType.Default,
                            block = true,
                        )
                    }
                    else -> {
                        // Each tap resets the message to the default greeting, discarding any text
                        // edited in an earlier dialog.
                        AntdButton(
                            text = "添加到通讯录",
                            onClick = {
                                requestMessage.value = "我是 $selfName"
                                showRequestDialog.value = true
                            },
                            block = true,
                        )
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Column so it overlays the whole screen, and it is driven
    // only by showRequestDialog.
    if (showRequestDialog.value) {
        // Tapping outside closes the dialog only when no request is in flight.
        AlertDialog(
            onDismissRequest = { if (!sending.value) showRequestDialog.value = false },
            confirmButton = {
                TextButton(onClick = {
                    sending.value = true
                    ImApi.sendFriendRequest(
                        token, xinyuId, requestMessage.value.trim(),
                        object : ApiClient.ApiCallback {
                            // On success sending is cleared and the dialog closes. The message is
                            // trimmed before it is sent.
                            override fun onSuccess(data: JSONObject?) {
                                sending.value = false
                                showRequestDialog.value = false
                                AppNotice.success("申请已发送")
                            }

                            // On failure the dialog stays open with its text intact, and clearing
                            // sending re-enables the buttons so the user can retry.
                            override fun onError(code: Int, msg: String) {
                                sending.value = false
                                // Codes 2002 and 2003 are mapped to fixed messages, and any other
                                // code shows the server's msg. For example, code 2002 shows
                                // "你们已经是好友了".
                                val text = when (code) {
                                    2002 -> "你们已经是好友了"
                                    2003 -> "无法添加该用户"
                                    else -> msg
                                }
                                AppNotice.error(text)
                            }
                        },
                    )
                }, enabled = !sending.value) { Text(if (sending.value) "发送中…" else "发送",
                    color = XinYuTheme.colors.primary) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showRequestDialog.value = false },
                    enabled = !sending.value,
                ) { Text("取消") }
            },
            title = { Text("添加到通讯录") },
            text = {
                AntdInput(
                    value = requestMessage.value,
                    onValueChange = { requestMessage.value = it },
                    placeholder = "请输入验证消息",
                )
            },
        )
    }
}
