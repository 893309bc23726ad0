/*
 * Shows a screen where the user enters a group number and joins that group. The button calls
 * join(), which trims the input and sends a join request with the session token. On success it
 * fetches the group's details and passes the number, name and avatar to onJoined. The joining flag
 * is set before the request and cleared in every callback path, and the button's loading state
 * follows it.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.GroupApi
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONObject

@Composable
fun JoinGroupScreen(
    onBack: () -> Unit,
    onJoined: (groupNo: String, groupName: String, avatarUrl: String) -> Unit
) {
    val context = LocalContext.current
    // The SessionManager is remembered, so it is created once and not on each recomposition; the
    // token is read again on every recomposition, and a missing token is sent as an empty string.
    val session = remember { SessionManager(context) }
    val token = session.getToken() ?: ""

    // Holds the text exactly as typed; trimming happens only inside join(), so an input of "  123
    // " is sent as "123".
    var groupNo by remember { mutableStateOf("") }
    var joining by remember { mutableStateOf(false) }

    fun join() {
        val no = groupNo.trim()
        // Input made only of spaces trims to empty, so no request is sent and joining stays false.
        if (no.isEmpty()) {
            AppNotice.error("请输入群号")
            return
        }
        joining = true
        GroupApi.joinGroup(token, no, object : ApiClient.ApiCallback {
            override fun onSuccess(data: JSONObject?) {
                // 拿群信息（群名 + 头像）跳转到对话；失败也允许跳转（后端已加入）
                GroupApi.getGroupDetail(token, no, object : ApiClient.ApiCallback {
                    override fun onSuccess(d: JSONObject?) {
                        joining = false
                        AppNotice.success("已加入群聊")
                        // A null payload gives empty strings through the elvis fallback, and
                        // optString also returns an empty string for a missing key.
                        onJoined(no, d?.optString("name") ?: "", d?.optString("avatarUrl") ?: "")
                    }
                    override fun onError(code: Int, msg: String) {
                        // The details lookup failed after the join succeeded, so success is still
                        // reported and onJoined gets empty strings for the name and avatar.
                        joining = false
                        AppNotice.success("已加入群聊")
                        onJoined(no, "", "")
                    }
                })
            }
            // A failed join shows the returned message and does not navigate, so the user can edit
            // the number and retry.
            override fun onError(code: Int, msg: String) {
                joining = false
                AppNotice.error(msg)
            }
        })
    }

    Column(
        Modifier.fillMaxSize().background(XinYuTheme.colors.surface)
    ) {
        // The top bar sits below the status bar inset, with the back button at the start and the
        // title centred across the full width.
        Box(
            Modifier.fillMaxWidth()
                .statusBarsPadding().height(52.dp)
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                AntdBackIcon(tint = XinYuTheme.colors.textSecondary, size = 22.dp)
            }
            Text("加入群聊", modifier = Modifier.align(Alignment.Center),
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium
                ))
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        Column(
            Modifier.padding(16.dp)
        ) {
            AntdInput(
                value = groupNo,
                onValueChange = { groupNo = it },
                placeholder = "请输入群号",
                label = "群号"
            )
            Spacer(Modifier.height(24.dp))
            AntdButton(
                text = "加入群聊",
                onClick = { join() },
                loading = joining,
                block = true
            )
        }
    }
}
