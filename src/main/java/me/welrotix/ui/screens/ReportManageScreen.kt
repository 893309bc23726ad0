/*
 * Renders the report management screen, with three status tabs, a paged list of report entries and
 * a pager, all driven by local Compose state. Tapping a tab or a page button updates selected and
 * page, which re-keys a LaunchedEffect that calls load(). load() hands the loading, list and total
 * state holders to ReportManageLoadCallback, together with a check of whether the request still
 * matches the current tab and page. The list, the empty placeholder and the pager then recompose
 * from those holders. The tab index is the status value sent to ReportApi.list.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import me.welrotix.business.ReportApi
import me.welrotix.net.ApiClient
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONObject

// ================== 举报记录通用 ==================

@Composable
fun ReportManageScreen(
    onBack: () -> Unit,
    token: String,
    onOpenHandle: () -> Unit
) {
    // Tab order matters: each label's index is the status value passed to ReportApi.list, and
    // ReportCard's status text follows the same 0, 1, 2 order, so reordering changes what each tab
    // fetches.
    val tabs = listOf("待处理", "处理中", "已处理")
    // The MutableState holders are kept as named vals because load() and the item content receive
    // the holders themselves, not snapshot values.
    val selectedState = remember { mutableStateOf(0) }
    var selected by selectedState
    var page by remember { mutableStateOf(1) }
    val listState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val list by listState
    val totalState = remember { mutableStateOf(0) }
    val total by totalState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState

    // load() sets loading and snapshots the (tab, page) pair before starting the request. The
    // lambda re-reads selected and page each time it is invoked, so it is true only while neither
    // has changed since this request was sent. For example, a request for (0, 2) sees false once
    // the user moves to page 3.
    fun load() {
        loading = true
        val sent = selected to page
        ReportApi.list(token, selected, page, ReportManageLoadCallback(loadingState, listState, totalState) { sent == (selected to page) })
    }

    // Keyed on both values, this effect runs on first composition and again whenever the tab or
    // page changes. Writing the same value again does not re-key it, so tapping the active tab
    // while on page 1 triggers no reload.
    LaunchedEffect(selected, page) { load() }

    // 每页 15 条，向上取整
    val totalPages = (total + 14) / 15

    Column(modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 48.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("用户举报管理", style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(XinYuTheme.colors.surface)
        ) {
            tabs.forEachIndexed { index, label ->
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { selected = index; page = 1 }
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        label,
                        style = TextStyle(
                            color = if (selected == index) XinYuTheme.colors.primary else XinYuTheme.colors.textHint,
                            fontSize = 15.sp,
                            fontWeight = if (selected == index) FontWeight.Medium else FontWeight.Normal
                        )
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp)) {
            // Each card hands its report id and the current tab to the handle screen.
            items(list.size) { index -> ReportItemContent(list, onOpenHandle, selectedState).invoke(this, index) }
            // The placeholder appears only once loading is false, so an empty list with a request
            // in flight shows neither cards nor the empty message.
            if (list.isEmpty() && !loading) {
                item { ReportManageEmpty() }
            }
        }
        // totalPages rounds up at 15 per page: a total of 31 gives 45 / 15 = 3 pages, a total of
        // 15 gives 1 and a total of 0 gives 0. The pager row is therefore hidden for a single page
        // or no results.
        if (totalPages > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("第 $page / $totalPages 页（共 $total 条）", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp))
                Row {
                    // Each button is disabled at its bound, which keeps page within 1..totalPages.
                    // Every change of page re-keys the effect above and loads that page.
                    PageButton("上一页", page > 1) { page-- }
                    Spacer(Modifier.width(12.dp))
                    PageButton("下一页", page < totalPages) { page++ }
                }
            }
        }
    }
}

@Composable
private fun PageButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    // The disabled state acts twice: clickable ignores taps, and the colours switch to surface and
    // hint so the button looks inactive.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (enabled) XinYuTheme.colors.primary else XinYuTheme.colors.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(text, style = TextStyle(color = if (enabled) Color.White else XinYuTheme.colors.textHint, fontSize = 13.sp))
    }
}

@Composable
fun ReportCard(report: JSONObject, tabStatus: Int, onClick: () -> Unit) {
    // optString returns an empty string for a missing key, so absent fields show as blank values
    // instead of throwing.
    val type = report.optString("reportType")
    val reporter = report.optString("reporterId")
    val target = report.optString("targetId")
    val time = report.optString("createdAt")
    val reason = report.optString("reason")
    // The status text comes from the tab, not from the report's own data. Any tabStatus other than
    // 0 or 1 shows as completed, which matches the third tab.
    val statusText = when (tabStatus) { 0 -> "待处理"; 1 -> "处理中"; else -> "处理完成" }
    val handleHint = when (tabStatus) { 0 -> "点击进行处理>>>"; 1 -> "点击继续处理>>>"; else -> "点击查看>>>" }
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(XinYuTheme.colors.surface)
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Text("$type 举报信息", style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(10.dp))
        InfoLine("举报人新语号", reporter)
        InfoLine("被举报人新语号", target)
        InfoLine("举报时间", time)
        InfoLine("举报处理状态", statusText)
        Spacer(Modifier.height(6.dp))
        Text("举报具体原因：$reason", style = TextStyle(color = XinYuTheme.colors.textSecondary, fontSize = 13.sp))
        // Only the handled tab shows the handler. The handling-time line is left out entirely when
        // that field is missing, rather than shown blank.
        if (tabStatus == 2) {
            val handler = report.optString("handlerId")
            val handledAt = report.optString("handledAt")
            Spacer(Modifier.height(6.dp))
            InfoLine("处理人", handler)
            if (handledAt.isNotEmpty()) InfoLine("处理时间", handledAt)
        }
        Spacer(Modifier.height(10.dp))
        Text(handleHint, style = TextStyle(color = XinYuTheme.colors.primary, fontSize = 14.sp))
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    // Top alignment keeps the label level with the first line when a long value wraps.
    Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text("$label：", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp))
        Text(value, style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 13.sp))
    }
}

@Composable
fun ReportManageEmpty() {
    // The placeholder is emitted as a lazy list item, so it scrolls with the list and fills only
    // the width, padded 48dp above and below.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text("暂无举报", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 14.sp))
    }
}
