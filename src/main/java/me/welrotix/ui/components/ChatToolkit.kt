/*
 * Encodes merged-forward chat records as JSON, decodes them again, and draws the Compose pieces
 * that display them: a bottom-sheet action list, a recalled-message placeholder, a preview card
 * and a full-screen image viewer. buildMergedJson writes an object holding a merged flag, a title
 * and an items array. parseMergedEntries reads that items array back into MergedEntry values,
 * which MergedMessageCard previews. ImageViewerDialog reuses MessageOptionsSheet for its menu, and
 * every row tap closes the sheet before running the chosen action.
 */
package me.welrotix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONArray
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════════════
//  MergedEntry — 合并转发中的单条消息
// ═══════════════════════════════════════════════════════════════════════════

data class MergedEntry(
    val sender: String,
    val msgType: String,
    val content: String,
)

/**
 * Entries come back in array order, and any exception is swallowed. Malformed JSON or a missing
 * items array gives an empty list, and a failure partway keeps the entries already collected.
 */
fun parseMergedEntries(content: String): List<MergedEntry> {
    val result = mutableListOf<MergedEntry>()
    try {
        val json  = JSONObject(content)
        // Only the items array is read; the merged flag and title are ignored, so any JSON object
        // with an items array parses.
        val items = json.optJSONArray("items") ?: return emptyList()
        for (i in 0 until items.length()) {
            // Elements that are not objects are skipped rather than failing the whole list, so
            // ["x", {...}] yields one entry.
            val item = items.optJSONObject(i) ?: continue
            // optString does not throw on a missing key, so entries with absent fields are still
            // added, with empty text for those fields.
            result += MergedEntry(
                sender  = item.optString("sender"),
                msgType = item.optString("msgType"),
                content = item.optString("content"),
            )
        }
    } catch (_: Exception) {}
    return result
}

/**
 * Writes exactly the shape parseMergedEntries reads. The merged flag and fixed title go into every
 * record, and an empty list still writes an empty items array.
 */
fun buildMergedJson(entries: List<MergedEntry>): String {
    val json  = JSONObject().apply { put("merged", true); put("title", "聊天记录") }
    val items = JSONArray()
    for (e in entries) {
        items.put(JSONObject().apply {
            put("sender", e.sender); put("msgType", e.msgType); put("content", e.content)
        })
    }
    json.put("items", items)
    return json.toString()
}

// ═══════════════════════════════════════════════════════════════════════════
//  MessageOptionsSheet  ·  底部操作菜单
// ═══════════════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageOptionsSheet(
    options:   List<Pair<String, () -> Unit>>,
    onDismiss: () -> Unit,
) {
    // Swiping the sheet away or tapping outside it calls the same onDismiss that row taps call.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            // Each pair becomes one row in list order, and duplicate labels produce separate rows.
            options.forEach { (label, action) ->
                Text(
                    text      = label,
                    style     = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 16.sp),
                    modifier  = Modifier
                        .fillMaxWidth()
                        .clickable { onDismiss(); action() }
                        .padding(horizontal = 24.dp, vertical = 14.dp),
                )
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  RecalledPlaceholder  ·  消息已撤回占位
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun RecalledPlaceholder() {
    // Takes no parameters; the text and italic hint styling are fixed.
    Text(
        text  = "[消息已撤回]",
        style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 13.sp, fontStyle = FontStyle.Italic),
    )
}

// ═══════════════════════════════════════════════════════════════════════════
//  MergedMessageCard  ·  合并转发消息卡片
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun MergedMessageCard(
    content:  String,
    isMine:   Boolean,
    onClick:  () -> Unit,
) {
    // Keyed on content, so parsing reruns only when the JSON string changes, not on every
    // recomposition.
    val entries = remember(content) { parseMergedEntries(content) }
    val bg      = if (isMine) XinYuTheme.colors.bubbleMine else XinYuTheme.colors.bubbleOther
    val fg      = if (isMine) Color.White else XinYuTheme.colors.textPrimary
    // Preview lines are dimmer than the title: 75% opaque white on own bubbles, the theme hint
    // color on others.
    val dimFg   = if (isMine) Color.White.copy(alpha = 0.75f) else XinYuTheme.colors.textHint

    // Width is bounded to 160–240 dp. Clipping precedes the background so the corners are rounded,
    // and clickable precedes padding so the padded area is also tappable.
    Column(
        modifier = Modifier
            .widthIn(min = 160.dp, max = 240.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // The heading is fixed here; the title stored in the JSON is never read.
        Text(
            text  = "聊天记录",
            style = TextStyle(color = fg, fontSize = 15.sp, fontWeight = FontWeight.Medium),
        )
        Spacer(Modifier.height(4.dp))
        // At most three preview lines are shown. A five-entry record shows its first three with no
        // count of the rest, and an unparseable record shows only the heading.
        entries.take(3).forEach { e ->
            val preview = if (e.msgType == "image") "[图片]" else e.content
            Text(
                text     = "${e.sender}: $preview",
                style    = TextStyle(color = dimFg, fontSize = 12.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  ImageViewerDialog  ·  全屏图片查看器（支持保存/转发/举报）
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun ImageViewerDialog(
    imageUrl:    String,
    onDismiss:   () -> Unit,
    onSave:      () -> Unit,
    onForward:   () -> Unit,
    onReport:    (() -> Unit)? = null,
) {
    // Menu visibility is local to this viewer. A long press or the button sets it, and dismissing
    // the sheet clears it.
    var showMenu by remember { mutableStateOf(false) }

    Dialog(
        onDismissRequest = onDismiss,
        properties       = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // A tap anywhere on the image closes the viewer, and a long press opens the same menu
            // as the button.
            AsyncImage(
                model              = resolveImageUrl(imageUrl),
                contentDescription = "查看图片",
                contentScale       = ContentScale.Fit,
                modifier           = Modifier
                    .fillMaxSize()
                    .combinedClickable(
                        onClick     = onDismiss,
                        onLongClick = { showMenu = true },
                    ),
            )
            // 菜单按钮（右下角）
            IconButton(
                onClick  = { showMenu = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) {
                Icon(imageVector = Icons.Filled.MoreVert, tint = Color.White, contentDescription = "更多")
            }
        }
    }

    // The sheet is composed only while showMenu is true, and it is rebuilt with fresh options each
    // time.
    if (showMenu) {
        val opts = buildList {
            add("保存图片" to onSave)
            add("转发"     to onForward)
            // The report row appears only when a callback is supplied, so the sheet has two or
            // three rows.
            if (onReport != null) add("举报" to onReport)
        }
        // A row tap first clears showMenu and then runs the callback. The viewer stays open unless
        // that callback closes it through onDismiss.
        MessageOptionsSheet(
            options   = opts,
            onDismiss = { showMenu = false },
        )
    }
}
