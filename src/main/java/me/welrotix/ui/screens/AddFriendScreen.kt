/*
 * Renders a screen where the user types an ID, searches for the matching account through
 * ImApi.searchUser and sees the result as a card with avatar, name and ID. Every search and dialog
 * value lives in remembered Compose state that the API callbacks write to, so the screen
 * recomposes when a response arrives. The card's button prefills a verification message and opens
 * a dialog. Confirming passes sendingState and showRequestDialogState to FriendRequestCallback,
 * which resets them when the request finishes. A search has to succeed first, because the request
 * is sent to resultXinyuId.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.welrotix.R
import me.welrotix.business.ImApi
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONObject

/**
 * 添加好友页
 *
 * 流程：输入新语号 → 搜索用户 → 展示卡片（昵称 / 新语号 / 头像）
 *      → 点击「添加到通讯录」→ 预填验证消息「我是 {昵称}」→ 发送好友申请
 *
 * 业务逻辑委托 me.welrotix.business.ImApi 和 SessionManager，本文件只负责 UI。
 */
@Composable
fun AddFriendScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one SessionManager across recompositions, but token and currentName are read
    // from it again on every recomposition.
    val session = remember { SessionManager(context) }
    // A missing token becomes an empty string that is still passed to both API calls; nothing on
    // this screen blocks them.
    val token = session.token ?: ""
    // The nickname is preferred and an empty nickname falls back to the ID. With no current user
    // the name is empty, so the prefilled message is "我是 " with nothing after it.
    val currentName = session.currentUser?.nickname?.takeIf { it.isNotEmpty() }
        ?: session.currentUser?.xinyuId ?: ""

    // ==== 表单状态 ====
    var keyword by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var searchError by remember { mutableStateOf("") }

    // 搜索结果
    var hasResult by remember { mutableStateOf(false) }
    var resultXinyuId by remember { mutableStateOf("") }
    var resultNickname by remember { mutableStateOf("") }
    var resultAvatarUrl by remember { mutableStateOf("") }

    // 申请 Dialog 状态
    val showRequestDialogState = remember { mutableStateOf(false) }
    // These states are kept as MutableState objects and not only as delegates, so the same objects
    // can go to FriendRequestCallback, which sets .value from outside this composable.
    var showRequestDialog by showRequestDialogState
    var requestMessage by remember { mutableStateOf("") }
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState

    // 搜索逻辑
    fun doSearch() {
        // Trimming comes before the check, so input of only spaces counts as empty and shows the
        // error without calling the API.
        val kw = keyword.trim()
        if (kw.isEmpty()) {
            searchError = "请输入新语号"
            return
        }
        searching = true
        searchError = ""
        // The old card is hidden when a search starts, so a failed search never leaves a previous
        // result on screen.
        hasResult = false

        // The callback writes the remembered states directly. A success with data fills all three
        // fields and then sets hasResult; a success with null data shows the not-found text
        // instead.
        ImApi.searchUser(token, kw, object : ApiClient.ApiCallback {
            override fun onSuccess(data: JSONObject?) {
                searching = false
                if (data != null) {
                    // optString yields an empty string for a missing key, so an absent nickname or
                    // avatar leaves that field empty rather than failing.
                    resultXinyuId = data.optString("xinyuId")
                    resultNickname = data.optString("nickname")
                    resultAvatarUrl = data.optString("avatarUrl")
                    hasResult = true
                } else {
                    // 响应成功但无数据时提示「用户不存在」
                    searchError = "用户不存在"
                }
            }

            override fun onError(code: Int, msg: String) {
                searching = false
                // Every code other than 2001 shows the server's msg unchanged.
                searchError = when (code) {
                    2001 -> "用户不存在"   // code=2001 表示未找到用户
                    else -> msg
                }
            }
        })
    }

    // 整屏容器
    Column(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.surface)) {
        // 顶部自定义导航栏
        Box(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().height(52.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // 左侧返回按钮
            IconButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart),
            ) {
                Image(
                    painter = painterResource(id = R.drawable.back),
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(20.dp)
                        .background(color = Color.White, shape = CircleShape)
                )
            }
            // 居中标题
            Text(
                text = "添加朋友",
                modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                ),
            )
        }
        // 标题栏下方分隔线
        HorizontalDivider(color = XinYuTheme.colors.divider)

        Column(
            modifier = Modifier.padding(16.dp),
        ) {
            // 搜索框 + 搜索按钮（横向布局）
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Typing clears searchError, so the error under the field disappears on the next
                // keystroke. Both the keyboard's Search action and the button go through doSearch.
                AntdInput(
                    value = keyword,
                    onValueChange = { keyword = it; searchError = "" },
                    placeholder = "请输入新语号",
                    modifier = Modifier.weight(1f),
                    imeAction = ImeAction.Search,
                    keyboardActions = KeyboardActions(onSearch = { doSearch() }),
                    errorMessage = searchError,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // loading mirrors the searching flag, which is set before the call and cleared in
                // both callback paths.
                AntdButton(
                    text = "搜索",
                    onClick = { doSearch() },
                    loading = searching,
                )
            }

            // 搜索结果卡片
            if (hasResult) {
                Spacer(modifier = Modifier.height(24.dp))

                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(XinYuTheme.colors.background, shape = RoundedCornerShape(8.dp))
                        .padding(16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AvatarImage(avatarUrl = resultAvatarUrl, size = 48.dp)
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            // If the nickname is empty, the ID is shown as the title instead.
                            Text(
                                text = resultNickname.ifEmpty { resultXinyuId },
                                style = TextStyle(
                                    color = XinYuTheme.colors.textPrimary,
                                    fontSize = 16.sp, fontWeight = FontWeight.Medium
                                ),
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = "新语号：$resultXinyuId",
                                style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    // Each tap resets requestMessage to the default, which drops any text edited
                    // in an earlier, cancelled dialog.
                    AntdButton(
                        text = "添加到通讯录",
                        onClick = {
                            requestMessage = "我是 $currentName"
                            showRequestDialog = true
                        },
                        block = true,
                    )
                }
            }
        }
    }

    // 发送申请 Dialog
    if (showRequestDialog) {
        // Outside taps and Cancel are ignored while sending is true, so the dialog stays open
        // until FriendRequestCallback clears the flag. The message is trimmed before it is sent,
        // so input of only spaces goes out as an empty string.
        AlertDialog(
            onDismissRequest = { if (!sending) showRequestDialog = false },
            title = { Text("发送好友申请") },
            text = {
                AntdInput(
                    value = requestMessage,
                    onValueChange = { requestMessage = it },
                    placeholder = "请输入验证消息",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    sending = true
                    ImApi.sendFriendRequest(token, resultXinyuId, requestMessage.trim(), FriendRequestCallback(
                        sendingState, showRequestDialogState)
                    )
                }, enabled = !sending) {
                    // The label switches while sending, and the button's enabled = !sending stops
                    // a second tap from sending a duplicate request.
                    Text(if (sending) "发送中…" else "发送", color = XinYuTheme.colors.primary)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRequestDialog = false }, enabled = !sending) {
                    // Cancel only hides the dialog; the typed message stays in state until the
                    // next open overwrites it.
                    Text("取消")
                }
            },
        )
    }
}
