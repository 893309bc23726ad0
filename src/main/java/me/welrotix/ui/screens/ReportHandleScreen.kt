/*
 * Renders an admin screen for handling one report. On first composition it either claims the
 * report and then fetches its detail, or fetches the detail directly, depending on the status held
 * in ReportHandleHolder. The fetched JSON drives the layout. A detail status of 2 switches the
 * screen to read-only and back-fills the stored result, violation type, note and custom-punish
 * flag. Otherwise the admin picks a result and, for a violation, a type and a punish flag, then
 * confirms in a dialog that calls ReportApi.resolve and returns through onBack on success. All
 * screen state is remembered Compose state written from the API callbacks, and dialogBusy blocks a
 * second submit while resolve is in flight.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

import coil.compose.AsyncImage

import me.welrotix.business.ReportApi
import me.welrotix.business.ReportHandleHolder
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ReportHandleScreen(onBack: () -> Unit, token: String) {
    // reportId and status are read from the shared ReportHandleHolder on every recomposition
    // without remember. load only consults status once, from the LaunchedEffect.
    val reportId = ReportHandleHolder.reportId
    val status = ReportHandleHolder.status
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    // Starts true, so the first frame shows the loading text before load has even run.
    var loading by remember { mutableStateOf(true) }

    // 管理员填写的处理结果与意见
    var handleNote by remember { mutableStateOf("") }
    var result by remember { mutableStateOf(0) }       // 0 未选 / 1 已违规 / 2 未违规
    // Holds one entry of violationTypes, or empty when none is chosen. Submitting with result 1 is
    // blocked while it is empty.
    var violationType by remember { mutableStateOf("") }
    // Only shown and editable when result is 1, but its value is passed to resolve whatever the
    // result is.
    var customPunish by remember { mutableStateOf(false) }

    // 二次确认弹窗
    var showResultDialog by remember { mutableStateOf(false) }
    // Set from the confirm tap until resolve answers. While it is true the submit box is not
    // clickable and the dialog cannot be dismissed.
    var dialogBusy by remember { mutableStateOf(false) }

    // The chosen label string itself is stored in violationType and sent to resolve as it stands.
    val violationTypes = listOf(
        "网络暴力类", "网络诈骗类", "违法违规信息类",
        "色情低俗信息", "网络不良信息", "售卖非法物品", "教唆他人自我伤害"
    )

    // On success it clears loading and stores the JSON, even when that is null, which then shows
    // the not-found text. Only a status 2 detail overwrites the form fields, so for an open report
    // the admin's unsaved input is left as it is.
    fun fetchDetail() {
        ReportApi.detail(token, reportId, object : ApiClient.ApiCallback {
            override fun onSuccess(d: JSONObject?) {
                loading = false
                detail = d
                // 已处理的举报回填结果与意见（只读展示时使用）
                if (d != null && d.optInt("status") == 2) {
                    // A missing handleResult becomes 0, which the read-only view below labels the
                    // same as 2 (no violation).
                    result = d.optInt("handleResult", 0)
                    violationType = d.optString("violationType")
                    handleNote = d.optString("handleNote")
                    customPunish = (d.optInt("customPunish", 0) == 1)
                }
            }
            override fun onError(code: Int, msg: String) {
                loading = false
                AppNotice.error(msg)
            }
        })
    }

    // Claims before fetching when the holder status is 0, and fetches only after the claim
    // succeeds. A failed claim clears loading with detail still null, so the not-found text
    // appears. Example: status 0 runs claim, then fetchDetail, then the detail is shown; status 1
    // or 2 goes straight to fetchDetail.
    fun load() {
        loading = true
        if (status == 0) {
            ReportApi.claim(token, reportId, object : ApiClient.ApiCallback {
                override fun onSuccess(data: JSONObject?) {
                    fetchDetail()
                }
                override fun onError(code: Int, msg: String) {
                    loading = false
                    AppNotice.error(msg)
                }
            })
        } else {
            fetchDetail()
        }
    }

    // The Unit key runs load once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }

    // Copied to a local val so the null check below smart-casts it for the rest of the layout.
    val d = detail
    // Read-only mode depends on the server's status in the detail, not on the holder's status.
    val isResolved = d != null && d.optInt("status") == 2

    Column(Modifier.fillMaxSize().background(XinYuTheme.colors.background)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 48.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("处理举报", style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
        }

        // return@Column ends the outer column's content early, so only the placeholder is drawn.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("加载中……", color = XinYuTheme.colors.textHint)
            }
            return@Column
        }
        if (d == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("举报不存在", color = XinYuTheme.colors.textHint)
            }
            return@Column
        }

        val scroll = rememberScrollState()
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp)) {
            // 举报基本信息
            InfoLine("举报人新语号", d.optString("reporterId"))
            InfoLine("被举报人新语号", d.optString("targetId"))
            InfoLine("举报时间", d.optString("createdAt"))
            // Any status other than 0 or 1, including an absent field that optInt reads as 0, is
            // mapped here. Only 0 and 1 get their own labels; everything else shows as finished.
            InfoLine("举报处理状态", when (d.optInt("status")) {
                0 -> "待处理"; 1 -> "处理中"; else -> "处理完成"
            })
            Spacer(Modifier.height(6.dp))
            Text("举报具体原因：${d.optString("reason")}",
                style = TextStyle(color = XinYuTheme.colors.textSecondary, fontSize = 13.sp))

            // 举报证据
            val evidenceJson = d.optString("evidence")
            // Malformed or empty evidence yields an empty list, which hides the whole evidence
            // section.
            val evidences = parseEvidence(evidenceJson)
            if (evidences.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text("所选的聊天证据：",
                    style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium))
                Spacer(Modifier.height(8.dp))
                Column(Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(XinYuTheme.colors.surface)
                    .border(1.dp, XinYuTheme.colors.divider, RoundedCornerShape(10.dp))
                    .padding(12.dp)) {
                    // A spacer follows every item, including the last one.
                    evidences.forEach { ev ->
                        EvidenceItem(ev)
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text("处理意见与判断",
                style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium))
            Spacer(Modifier.height(8.dp))

            // handleNote TextField
            Box(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(XinYuTheme.colors.surface)
                .border(1.dp, XinYuTheme.colors.divider, RoundedCornerShape(10.dp))) {
                // Shows the back-filled note when resolved, because the field is disabled rather
                // than replaced.
                TextField(
                    value = handleNote,
                    onValueChange = { if (it.length <= 500) handleNote = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isResolved,
                    textStyle = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp),
                    placeholder = { Text("请输入处理意见") },
                    maxLines = 5, minLines = 3,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        cursorColor = XinYuTheme.colors.primary,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
            }

            if (isResolved) {
                // 已处理：只读展示结果
                Spacer(Modifier.height(16.dp))
                // Any result other than 1 is labelled as no violation.
                InfoLine("判定结果", if (result == 1) "已违规" else "未违规")
                if (result == 1) {
                    InfoLine("违规类型", violationType)
                    InfoLine("是否自定义处罚", if (customPunish) "是" else "否")
                }
                InfoLine("处理人", d.optString("handlerId"))
                InfoLine("处理时间", d.optString("handledAt"))
                Spacer(Modifier.height(32.dp))
            } else {
                // 判定结果
                Spacer(Modifier.height(16.dp))
                Text("判定结果",
                    style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium))
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Tapping a chip only sets result; the other fields are not reset.
                    RadioChip("已违规", result == 1, true) { result = 1 }
                    Spacer(Modifier.width(12.dp))
                    RadioChip("未违规", result == 2, true) { result = 2 }
                }

                // Switching back to result 2 hides these inputs but keeps violationType and
                // customPunish, and both are still passed to resolve.
                if (result == 1) {
                    Spacer(Modifier.height(12.dp))
                    Text("违规行为选择",
                        style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 14.sp))
                    Spacer(Modifier.height(8.dp))
                    violationTypes.forEach { type ->
                        RadioOption(type, violationType == type) { violationType = type }
                    }

                    Spacer(Modifier.height(12.dp))
                    Text("是否进行自定义处罚",
                        style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 14.sp))
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        RadioChip("否", !customPunish, true) { customPunish = false }
                        Spacer(Modifier.width(12.dp))
                        RadioChip("是", customPunish, true) { customPunish = true }
                    }
                    if (customPunish) {
                        Spacer(Modifier.height(6.dp))
                        Text("选择“是”后，系统不会自动封禁该用户，由您自行处理处罚。",
                            style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp))
                    }
                }

                Spacer(Modifier.height(24.dp))
                Box(Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(XinYuTheme.colors.primary)
                    .clickable(enabled = !dialogBusy) {
                        // Checks run in order. Result 0 warns first; result 1 with no type warns
                        // second; result 2 needs no type and goes straight to the dialog.
                        if (result == 0) { AppNotice.warn("请选择判定结果"); return@clickable }
                        if (result == 1 && violationType.isEmpty()) { AppNotice.warn("请选择违规分类"); return@clickable }
                        // 不立即提交结果，弹窗二次确认
                        showResultDialog = true
                    }
                    .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center) {
                    Text("确定", color = Color.White, fontSize = 16.sp)
                }
                Spacer(Modifier.height(32.dp))
            }
        }
    }

    // 二次确认弹窗
    if (showResultDialog) {
        // Built from the current state each time the dialog recomposes, so it reflects the choice
        // made just before opening.
        val resultText = if (result == 1) "已违规" else "未违规"
        // Empty for result 2, so the message below drops the clause together with its trailing
        // comma.
        val execPenalty = if (result == 1) "违规类型为${violationType}，最终会判定该用户为封禁" else ""
        AlertDialog(
            onDismissRequest = { if (!dialogBusy) showResultDialog = false },
            title = { Text("确认处理结果") },
            text = {
                Text("您当前处理的结果是${resultText}。${if (execPenalty.isNotEmpty()) "${execPenalty}，" else ""}请您仔细核对举报信息。")
            },
            confirmButton = {
                TextButton(onClick = {
                    showResultDialog = false
                    dialogBusy = true
                    ReportApi.resolve(token, reportId, result, violationType,
                        handleNote.trim(), customPunish, object : ApiClient.ApiCallback {
                            // The screen is left only after the server accepts the result.
                            override fun onSuccess(data: JSONObject?) {
                                dialogBusy = false
                                onBack()
                            }
                            // On failure the screen stays with its inputs intact so the admin can
                            // retry. The dialog, though, is already closed.
                            override fun onError(code: Int, msg: String) {
                                dialogBusy = false
                                AppNotice.error(msg)
                            }
                        })
                }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showResultDialog = false }) { Text("取消") }
            },
            properties = DialogProperties(
                dismissOnBackPress = !dialogBusy,
                dismissOnClickOutside = !dialogBusy
            )
        )
    }
}

/**
 * An empty string returns at once. Text that is not a JSON array, or an array with any non-object
 * element, throws and is caught, so a single bad element hides all the evidence. Example: a
 * two-object array yields a list of two JSONObjects.
 */
private fun parseEvidence(json: String): List<JSONObject> {
    if (json.isEmpty()) return emptyList()
    return try {
        val arr = JSONArray(json)
        (0 until arr.length()).map { arr.getJSONObject(it) }
    } catch (e: Exception) { emptyList() }
}

@Composable
private fun EvidenceItem(ev: JSONObject) {
    // optString gives an empty string for a missing key, so an entry without content renders as an
    // empty text line.
    val type = ev.optString("msgType")
    val content = ev.optString("content")
    Column(Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(8.dp))
        .background(XinYuTheme.colors.background)
        .padding(10.dp)) {
        // Only msgType "image" treats content as an image model for Coil. Every other type,
        // including a missing one, shows content as plain text.
        if (type == "image") {
            AsyncImage(
                model = content, contentDescription = null,
                modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp))
            )
        } else {
            Text(content,
                style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 14.sp))
        }
    }
}

@Composable
private fun RadioChip(text: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Selection changes both the border and a faint tinted fill taken from the primary colour at 8
    // percent alpha.
    Box(
        Modifier.clip(RoundedCornerShape(20.dp))
            .border(1.dp, if (selected) XinYuTheme.colors.primary else XinYuTheme.colors.divider, RoundedCornerShape(20.dp))
            .background(if (selected) XinYuTheme.colors.primary.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(text, style = TextStyle(
            color = if (selected) XinYuTheme.colors.primary else XinYuTheme.colors.textPrimary,
            fontSize = 14.sp))
    }
}

@Composable
private fun RadioOption(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // RoundedCornerShape(50) is a 50 percent corner, which turns the 18dp box into a circle.
        // The inner 10dp dot appears only when selected.
        Box(
            Modifier.size(18.dp).clip(RoundedCornerShape(50))
                .border(1.5.dp, if (selected) XinYuTheme.colors.primary else XinYuTheme.colors.divider, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center
        ) {
            if (selected) Box(Modifier.size(10.dp).clip(RoundedCornerShape(50)).background(XinYuTheme.colors.primary))
        }
        Spacer(Modifier.width(10.dp))
        Text(label, style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp))
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    // The label gets a full-width colon appended, and the value sits directly after it on the same
    // row.
    Row(modifier = Modifier.padding(vertical = 2.dp)) {
        Text("$label：", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp))
        Text(value, style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 13.sp))
    }
}

/** 拉取举报详情（同 ReportHandleScreen 内的 fetchDetail），供回调类使用 */
internal fun fetchDetail(
    token: String, reportId: Long, loading: MutableState<Boolean>, detail: MutableState<JSONObject?>,
    result: MutableState<Int>, violationType: MutableState<String>, handleNote: MutableState<String>,
    customPunish: MutableState<Boolean>
) {
    // Follows the same flow as the screen's local fetchDetail but writes through the given
    // MutableState holders. The UI only updates if a composition reads those same holders.
    ReportApi.detail(token, reportId, object : ApiClient.ApiCallback {
        override fun onSuccess(d: JSONObject?) {
            loading.value = false
            detail.value = d
            // 已处理的举报回填结果与意见
            if (d != null && d.optInt("status") == 2) {
                result.value = d.optInt("handleResult", 0)
                violationType.value = d.optString("violationType")
                handleNote.value = d.optString("handleNote")
                customPunish.value = (d.optInt("customPunish", 0) == 1)
            }
        }
        override fun onError(code: Int, msg: String) {
            loading.value = false
            AppNotice.error(msg)
        }
    })
}

/**
 * Plain setters that write the given value into the passed state holder.
 */
internal fun setLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }

internal fun setSubmitting(submitting: MutableState<Boolean>, value: Boolean) { submitting.value = value }
