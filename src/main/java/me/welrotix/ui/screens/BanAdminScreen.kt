/*
 * Builds an admin screen with two independent forms: one bans an account for a number of days,
 * with optional device and IP-range cascades, and one lifts a ban. The ban button only validates
 * input and opens a confirmation dialog, and the dialog's confirm button then calls BanApi.banUser
 * with the same remembered form state. Both requests report back through an ApiClient.ApiCallback,
 * which clears the matching loading flag and shows an AppNotice; on success it also resets that
 * form. The banning flag is read by the ban button, both dialog buttons and the dialog's dismiss
 * handler, so a running ban request cannot be resent or dismissed.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.welrotix.business.BanApi
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONObject

/**
 * 管理员封禁页。
 *
 * 封禁原因将展示给被封用户；勾选「设备封禁 / IP段封禁」会把同设备/同IP段账号一并处罚。
 */
@Composable
fun BanAdminScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the manager is created once per composition, while the token is read again on
    // every recomposition.
    val sessionManager = remember { SessionManager(context) }
    val token = sessionManager.token ?: ""

    // 封禁表单
    var banTarget by remember { mutableStateOf("") }
    // Holds digits only because of the input filter, but a long digit string can still exceed Int,
    // which toIntOrNull turns into null and the range check rejects.
    var banDays by remember { mutableStateOf("") }
    var banReason by remember { mutableStateOf("") }
    var deviceBan by remember { mutableStateOf(false) }
    var ipBan by remember { mutableStateOf(false) }
    // True from the confirm click until either callback runs; it disables both dialog buttons,
    // blocks outside dismissal and shows the ban button as loading.
    var banning by remember { mutableStateOf(false) }
    // Set only by the ban button after every validation rule passes.
    var showBanConfirm by remember { mutableStateOf(false) }

    // 解封表单
    var unbanTarget by remember { mutableStateOf("") }
    var unbanning by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.surface),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(52.dp),
        ) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                backIcon()
            }
            Text(
                "封禁管理",
                color = XinYuTheme.colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            // ---- 封禁 ----
            Text("处罚账号", color = XinYuTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(12.dp))
            AntdInput(
                value = banTarget,
                onValueChange = { banTarget = it.trim() },
                placeholder = "对方新语号或邮箱",
            )
            Spacer(modifier = Modifier.height(10.dp))
            AntdInput(
                value = banDays,
                onValueChange = { banDays = it.filter(Char::isDigit) },
                placeholder = "封禁天数（1-36500）",
                keyboardType = KeyboardType.Number,
            )
            Spacer(modifier = Modifier.height(10.dp))
            AntdInput(
                value = banReason,
                onValueChange = { banReason = it },
                placeholder = "封禁原因（将展示给对方）",
            )
            Spacer(modifier = Modifier.height(6.dp))
            CheckRow(
                checked = deviceBan,
                onCheckedChange = { deviceBan = it },
                title = "附带设备封禁",
                subtitle = "同设备登录过的账号一并处罚",
            )
            CheckRow(
                checked = ipBan,
                onCheckedChange = { ipBan = it },
                title = "附带IP段封禁",
                subtitle = "同IP段登录过的账号一并处罚",
            )
            Spacer(modifier = Modifier.height(8.dp))
            AntdButton(
                text = "确认封禁",
                onClick = {
                    val target = banTarget.trim()
                    val days = banDays.toIntOrNull()
                    when {
                        // The rules are checked in order and only the first failing one is shown;
                        // for example, with a target given, "0" or "36501" days warns about the
                        // range, as does "99999999999", which overflows Int and parses to null.
                        target.isEmpty() -> AppNotice.warn("请输入对方新语号或邮箱")
                        days == null || days !in 1..36500 -> AppNotice.warn("封禁天数需在 1-36500 之间")
                        // The reason is kept untrimmed in the field, but a reason of only
                        // whitespace is rejected here and the trimmed text is what gets sent.
                        banReason.trim().isEmpty() -> AppNotice.warn("请填写封禁原因")
                        else -> showBanConfirm = true
                    }
                },
                type = AntdButtonType.Danger,
                loading = banning,
                block = true,
            )

            Spacer(modifier = Modifier.height(28.dp))
            HorizontalDivider(color = XinYuTheme.colors.divider)
            Spacer(modifier = Modifier.height(28.dp))

            // ---- 解封 ----
            Text("解除封禁", color = XinYuTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(12.dp))
            AntdInput(
                value = unbanTarget,
                onValueChange = { unbanTarget = it.trim() },
                placeholder = "对方新语号或邮箱",
            )
            Spacer(modifier = Modifier.height(12.dp))
            AntdButton(
                text = "解封用户",
                onClick = {
                    val target = unbanTarget.trim()
                    if (target.isEmpty()) {
                        AppNotice.warn("请输入对方新语号或邮箱")
                        // Leaves only the click lambda, so unbanning is never set when the target
                        // is empty.
                        return@AntdButton
                    }
                    unbanning = true
                    BanApi.unbanUser(token, target, object : ApiClient.ApiCallback {
                        override fun onSuccess(data: JSONObject?) {
                            // The loading flag is cleared in both callbacks; only success empties
                            // the target, so after an error the same input can be retried.
                            unbanning = false
                            unbanTarget = ""
                            // Falls back to 0 when data is null or has no "lifted" key, so the
                            // notice always shows a number.
                            val lifted = data?.optInt("lifted", 0) ?: 0
                            AppNotice.success("已解封，共解除 $lifted 条处罚记录")
                        }

                        override fun onError(code: Int, msg: String) {
                            unbanning = false
                            AppNotice.error(msg)
                        }
                    })
                },
                type = AntdButtonType.Primary,
                loading = unbanning,
                block = true,
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                "解封仅解除当前生效的处罚（含设备/IP封禁与级联处罚），历史记录不会删除。",
                color = XinYuTheme.colors.textHint,
                fontSize = 12.sp,
            )
        }
    }

    // Shown from the ban button's validation pass until a callback or the cancel button closes it.
    if (showBanConfirm) {
        AlertDialog(
            onDismissRequest = { if (!banning) showBanConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    banning = true
                    BanApi.banUser(
                        token,
                        banTarget.trim(),
                        banDays.toInt(),
                        banReason.trim(),
                        deviceBan,
                        ipBan,
                        object : ApiClient.ApiCallback {
                            override fun onSuccess(data: JSONObject?) {
                                banning = false
                                showBanConfirm = false
                                // The expiry is shown exactly as the response gives it; without
                                // the key the notice reads with an empty time.
                                val expireAt = data?.optString("expireAt", "") ?: ""
                                AppNotice.success("已封禁，$expireAt 后自动解除")
                                // 清空表单
                                banTarget = ""
                                banDays = ""
                                banReason = ""
                                // The cascade boxes are unchecked as well, so the next ban starts
                                // without device or IP-range punishment unless chosen again.
                                deviceBan = false
                                ipBan = false
                            }

                            override fun onError(code: Int, msg: String) {
                                banning = false
                                // On error the dialog closes but every form field is kept, so the
                                // admin can correct and resubmit.
                                showBanConfirm = false
                                AppNotice.error(msg)
                            }
                        },
                    )
                }, enabled = !banning) { confirmText() }
            },
            dismissButton = {
                TextButton(onClick = { showBanConfirm = false }, enabled = !banning) { cancelText() }
            },
            title = { dialogTitle() },
            text = {
                val extras = buildList {
                    // Order is fixed, device first: with both boxes checked the text joins them as
                    // "设备封禁和IP段封禁", and with neither the cascade sentence is left out.
                    if (deviceBan) add("设备封禁")
                    if (ipBan) add("IP段封禁")
                }
                Text(
                    "确定封禁账号 ${banTarget.trim()} $banDays 天吗？" +
                        if (extras.isNotEmpty()) "将附带${extras.joinToString("和")}并级联处罚关联账号。" else "",
                    fontSize = 14.sp,
                )
            },
        )
    }
}

@Composable
private fun CheckRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, title: String, subtitle: String) {
    // Only the Checkbox toggles the value; the title and subtitle are plain labels with no click
    // handling.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = XinYuTheme.colors.primary),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Column {
            Text(title, color = XinYuTheme.colors.textPrimary, fontSize = 14.sp)
            Text(subtitle, color = XinYuTheme.colors.textHint, fontSize = 12.sp)
        }
    }
}

@Composable
private fun backIcon() {
    // The content description gives the back button a spoken label for accessibility services.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = XinYuTheme.colors.textPrimary)
}

/**
 * These small composables supply the dialog's button and title texts so the AlertDialog slots take
 * them as lambdas.
 */
@Composable
private fun confirmText() {
    Text("确定")
}

@Composable
private fun cancelText() {
    Text("取消")
}

@Composable
private fun dialogTitle() {
    Text("确认封禁")
}
