/*
 * Renders a report form where the user picks one violation type from a fixed list and types a
 * reason of at most 500 characters. Validation opens a confirmation dialog, and only its confirm
 * button calls ReportApi.submit with the target ID and evidence from ReportTargetHolder. Form
 * progress lives in remembered Compose state. The API callback resets submitting, and on success
 * it clears the holder and sets submitted, which replaces the whole form with ReportSuccessScreen.
 * TypeOption draws one radio-style row per option, and the success view hands control back through
 * onBack.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import me.welrotix.business.ReportApi
import me.welrotix.business.ReportTargetHolder
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONObject

/**
 * 举报提交页。
 * 流程：选择违规类型 → 填写具体原因 → 二次确认 → 提交
 */
@Composable
fun ReportScreen(
    onBack: () -> Unit,
    token: String
) {
    // The theme colors are read here once and reused by every element of the form and dialog
    // below.
    val c = XinYuTheme.colors

    // 违规类型枚举
    val ruleOptions = listOf(
        "发布色情低俗内容",
        "发送涉政言论",
        "发送网络暴力信息（辱骂/讽刺/引战）",
        "泄露他人隐私信息",
        "宣发国家禁止的软件",
        "网络交易诈骗",
        "售卖违禁物品",
        "教唆自杀自残",
        "其他"
    )

    // 表单状态
    var violationType by remember { mutableStateOf("") }
    // The text is stored untrimmed and is trimmed only when it is checked and when it is sent, so
    // "  abc " is accepted and submitted as "abc".
    var reason by remember { mutableStateOf("") }
    // This flag drives the submit button's loading state and the dialog's dismiss locks; it is set
    // true just before the API call and reset in both callback branches.
    var submitting by remember { mutableStateOf(false) }
    // This only becomes true after both checks in the submit button pass, so the dialog never
    // opens with an empty type or a blank reason.
    var showConfirmDialog by remember { mutableStateOf(false) }
    // Only the success callback flips this to true, and nothing on this screen sets it back, so a
    // finished report stays on the success view until onBack navigates away.
    var submitted by remember { mutableStateOf(false) }

    // 被举报账号：优先用昵称，其次 ID
    val targetDisplay = ReportTargetHolder.targetName.ifEmpty { ReportTargetHolder.targetId }

    // The early return means neither the form nor the confirmation block at the end of the
    // function is composed once the report has succeeded.
    if (submitted) {
        // —— 成功提示页 ——
        ReportSuccessScreen(onBack)
        return
    }

    // —— 主表单 ——
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background)
    ) {
        // 顶栏：标题左对齐
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 48.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "举报",
                style = TextStyle(color = c.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            )
            // The weighted spacer takes up the rest of the row's width, which pins the title to
            // the left edge.
            Spacer(modifier = Modifier.weight(1f))
        }

        // The scroll modifier is applied before the padding, so the horizontal padding scrolls
        // together with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // 被举报账号（只读展示）
            Text(
                text = "被举报账号：$targetDisplay",
                style = TextStyle(color = c.textHint, fontSize = 14.sp)
            )

            Spacer(Modifier.height(16.dp))

            // 违规类型单选（纯文字 + 自定义圆圈）
            Text(
                text = "选择违规类型",
                style = TextStyle(color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            )
            Spacer(Modifier.height(8.dp))
            // Selection is compared by string equality, so violationType holds the label text
            // itself, and that text is what gets submitted. Tapping a different row replaces the
            // choice, while tapping the selected row leaves it selected.
            ruleOptions.forEach { option ->
                val selected = violationType == option
                TypeOption(label = option, selected = selected, onClick = { violationType = option })
            }

            Spacer(Modifier.height(20.dp))

            // 具体原因说明（必填，多行）
            Text(
                text = "具体举报原因（经历描述）",
                style = TextStyle(color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            )
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.surface)
                    .border(1.dp, c.divider, RoundedCornerShape(10.dp))
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    // An edit that would push the text past 500 characters is rejected whole
                    // rather than truncated. For example, pasting 10 characters into a
                    // 495-character reason discards the paste and leaves the text at 495.
                    TextField(
                        value = reason,
                        onValueChange = { if (it.length <= 500) reason = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(text = "请描述具体事件经过", style = TextStyle(color = c.textHint, fontSize = 15.sp)) },
                        colors = TextFieldDefaults.colors(
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                            cursorColor = c.primary
                        ),
                        textStyle = TextStyle(color = c.textPrimary, fontSize = 15.sp),
                        maxLines = 6,
                        minLines = 4
                    )
                    Spacer(Modifier.height(4.dp))
                    // The counter shows the raw length including whitespace, so "  hi" displays
                    // 4/500 even though only "hi" would be sent.
                    Text(
                        text = "${reason.length}/500",
                        modifier = Modifier.align(Alignment.End),
                        style = TextStyle(color = c.textHint, fontSize = 12.sp)
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            // 提交按钮
            AntdButton(
                text = "提交举报",
                onClick = {
                    if (violationType.isEmpty()) {
                        // The type is checked first, so when both fields are missing only this
                        // warning appears.
                        AppNotice.warn("请选择违规类型")
                    } else if (reason.trim().isEmpty()) {
                        // A reason made only of spaces or newlines trims to empty and is rejected
                        // here.
                        AppNotice.warn("请填写举报原因")
                    } else {
                        // Nothing is sent at this point; the actual request starts only from the
                        // dialog's confirm button.
                        showConfirmDialog = true
                    }
                },
                type = AntdButtonType.Primary,
                loading = submitting,
                block = true
            )

            Spacer(Modifier.height(32.dp))
        }
    }

    // ——— 二次确认弹窗（Compose AlertDialog） ———
    if (showConfirmDialog) {
        // The confirm handler hides the dialog before it sets submitting, so during a request the
        // dialog is gone and progress shows only through the form button's loading state.
        AlertDialog(
            onDismissRequest = { if (!submitting) showConfirmDialog = false },
            title = {
                Text(text = "确认提交举报？", style = TextStyle(fontWeight = FontWeight.SemiBold))
            },
            text = {
                Text(
                    text = "本次举报行为将作为「恶意举报」记录在账户风控日志，后续仍可举报。继续？",
                    style = TextStyle(color = c.textHint, fontSize = 14.sp)
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showConfirmDialog = false
                        submitting = true
                        // 提交举报：目标用 ID
                        ReportApi.submit(
                            token, ReportTargetHolder.targetId,
                            violationType, reason.trim(),
                            ReportTargetHolder.evidenceJson(),
                            object : ApiClient.ApiCallback {
                                // The response body is not read; any successful reply is treated
                                // as completion.
                                override fun onSuccess(data: JSONObject) {
                                    submitting = false
                                    // The holder is cleared before the view switches, so a later
                                    // report starts without this target or its evidence.
                                    ReportTargetHolder.clear()   // 提交成功后清空
                                    submitted = true
                                }
                                // On failure the form keeps the chosen type and reason, and the
                                // user can retry, which goes through validation and the
                                // confirmation dialog again.
                                override fun onError(code: Int, msg: String) {
                                    submitting = false
                                    AppNotice.error(msg)
                                }
                            }
                        )
                    }
                ) {
                    Text(text = "确定提交", style = TextStyle(color = c.textPrimary))
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog = false }) {
                    Text(text = "取消", style = TextStyle(color = c.textPrimary))
                }
            },
            // submitting 时禁止返回键/外部点击关闭弹窗
            properties = DialogProperties(
                dismissOnBackPress = !submitting,
                dismissOnClickOutside = !submitting
            )
        )
    }
}

/**
 * 违规类型选项：纯字排列，左侧自定义小圆圈（选中实心高亮）。
 */
@Composable
private fun TypeOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val c = XinYuTheme.colors
    // Clipping comes before clickable so the ripple follows the rounded corners, and padding comes
    // after it so the vertical padding is part of the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 自定义单选圆圈：选中 → 主色描边 + 实心圆点；未选 → 分割线色描边
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .border(
                    width = 1.5.dp,
                    color = if (selected) c.primary else c.divider,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Only the selected option draws the filled inner dot; an unselected one shows just
            // the divider-colored ring.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(c.primary)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(
            text = label,
            style = TextStyle(color = c.textPrimary, fontSize = 15.sp)
        )
    }
}

/**
 * 举报成功提示页。
 */
@Composable
private fun ReportSuccessScreen(onBack: () -> Unit) {
    // The success view takes the same full-screen background as the form so that the swap replaces
    // the form completely.
    val c = XinYuTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This weighted spacer and the one before the button split the free height equally, which
        // centers the icon and text vertically above the button.
        Spacer(Modifier.weight(1f))
        // 对勾图标：简洁的圆底+对勾
        Box(
            modifier = Modifier
                .size(80.dp)
                .clip(CircleShape)
                .background(Color(0xFF52C41A)),
            contentAlignment = Alignment.Center
        ) {
            // The content description is null because the check mark only decorates the title text
            // below it.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(44.dp)
            )
        }
        Spacer(Modifier.height(24.dp))
        Text(
            text = "举报已提交",
            style = TextStyle(color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.height(12.dp))
        // The horizontal padding keeps this long message away from the screen edges so it wraps
        // inside the column.
        Text(
            text = "您已提交举报，工作人员会在七至十四个工作日内完成处理，并通过（新语安全中心）告知举报结果。",
            modifier = Modifier.padding(horizontal = 32.dp),
            style = TextStyle(color = c.textHint, fontSize = 14.sp)
        )
        Spacer(Modifier.weight(1f))
        // This button is the screen's only exit and calls onBack directly; it does not reset any
        // of ReportScreen's state.
        AntdButton(
            text = "返回",
            onClick = onBack,
            type = AntdButtonType.Primary,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, bottom = 32.dp)
        )
    }
}
