/*
 * Shows a forwarded chat record as a full screen: the content string is parsed into entries, which
 * are listed under a title bar with a back button. Tapping an image row stores that entry's raw
 * content in previewUrl, which opens ImageViewerDialog over the list. From the dialog the image
 * can be saved through a coroutine or forwarded. Clearing previewUrl closes the dialog.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import kotlinx.coroutines.launch

import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.ImageViewerDialog
import me.welrotix.ui.components.MergedEntry
import me.welrotix.ui.components.parseMergedEntries
import me.welrotix.ui.components.resolveImageUrl
import me.welrotix.ui.theme.XinYuTheme
import me.welrotix.util.ImageSaver

@Composable
fun MergedMessageScreen(
    content: String,
    onBack: () -> Unit,
    onForward: (type: String, payload: String) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on content, so parsing reruns only when a different record string arrives, not on
    // every recomposition.
    val entries = remember(content) { parseMergedEntries(content) }
    // Holds the unresolved image reference from the tapped entry; null means no viewer is shown.
    var previewUrl by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().background(XinYuTheme.colors.background)) {
        // 标题栏
        Box(Modifier.fillMaxWidth().background(XinYuTheme.colors.surface).statusBarsPadding().height(52.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = XinYuTheme.colors.textPrimary)
            }
            Text("聊天记录", Modifier.align(Alignment.Center), style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium))
        }
        HorizontalDivider(color = XinYuTheme.colors.divider)
        LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), modifier = Modifier.fillMaxSize()) {
            items(entries) { entry ->
                MergedEntryRow(entry, onImageClick = { url -> previewUrl = url })
            }
        }
    }

    // Copied into a local so the null check smart-casts, and so the dialog callbacks capture this
    // composition's value rather than reading the delegated state later.
    val previewCurrently = previewUrl
    if (previewCurrently != null) {
        ImageViewerDialog(
            imageUrl = previewCurrently,
            onDismiss = { previewUrl = null },
            onSave = {
                scope.launch {
                    // The stored reference is resolved only at save time; the boolean from
                    // saveToGallery picks between the success and error notice. The coroutine
                    // belongs to this screen's scope, so leaving the screen cancels a pending
                    // save.
                    val full = resolveImageUrl(previewCurrently)
                    if (ImageSaver.saveToGallery(context, full)) AppNotice.success("已保存到相册")
                    else AppNotice.error("保存失败")
                }
            },
            onForward = {
                previewUrl = null
                onForward("image", previewCurrently)
            },
        )
    }
}

/**
 * Draws one entry: a small sender label, then either an image when msgType is exactly "image", or
 * a text bubble for every other type.
 */
@Composable
private fun MergedEntryRow(entry: MergedEntry, onImageClick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Text(entry.sender, style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp))
        Spacer(Modifier.height(2.dp))
        if (entry.msgType == "image") {
            // Only the displayed model is resolved; the click hands back entry.content unchanged,
            // so the dialog and forwarding see the same form the record stores.
            val model = resolveImageUrl(entry.content)
            AsyncImage(model = model, contentDescription = "图片",
                modifier = Modifier.widthIn(max = 200.dp).clip(RoundedCornerShape(8.dp)).clickable { onImageClick(entry.content) },
                contentScale = ContentScale.FillWidth)
        } else {
            // Text bubbles may grow to 280dp wide, while images are capped at 200dp.
            Box(Modifier.widthIn(max = 280.dp).background(XinYuTheme.colors.surface, RoundedCornerShape(10.dp)).padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(entry.content, style = TextStyle(color = XinYuTheme.colors.textPrimary, fontSize = 15.sp))
            }
        }
    }
}
