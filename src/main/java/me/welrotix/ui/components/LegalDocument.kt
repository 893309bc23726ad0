/*
 * Shows a legal text as a scrollable screen with a top app bar and a back button.
 * LegalDocumentScreen hands the raw string to LegalDocumentContent. That function splits the
 * string into lines and asks resolveParagraphStyle for a text style and top padding for each
 * non-blank line. Headings are recognised only by the text patterns of the lines, so the layout of
 * the content string decides how it looks.
 */
package me.welrotix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.ui.theme.XinYuTheme

/**
 * Full-screen wrapper whose only exit is onBack, which the caller must wire to its navigation.
 */
@Composable
fun LegalDocumentScreen(
    title: String,
    content: String,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        style = TextStyle(
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The content description is the label a screen reader announces for the
                        // back arrow.
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = XinYuTheme.colors.surface
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The padding modifiers come before verticalScroll, so the insets and margins stay
            // fixed while only the text scrolls inside them.
            LegalDocumentContent(content)
        }
    }
}

@Composable
private fun LegalDocumentContent(content: String) {
    // 按行解析并为不同类型的行应用不同样式
    val lines = content.trimIndent().lines()
    // Each line renders as its own Text, so a paragraph written over several source lines shows as
    // several separate lines.
    for (line in lines) {
        // trimIndent strips only the indentation that all lines share. This second trim removes
        // each line's own leading spaces so the ^-anchored patterns below can match.
        val trimmed = line.trim()
        if (trimmed.isEmpty()) {
            // Each blank line adds its own 8dp gap, so two blank lines in a row give 16dp.
            Spacer(modifier = Modifier.height(8.dp))
            continue
        }
        // The style's top padding is added to any spacer above it, for example 8dp plus 20dp
        // before a numbered clause heading.
        val (style, topPadding) = resolveParagraphStyle(trimmed)
        Text(
            text = trimmed,
            style = style,
            modifier = Modifier.padding(top = topPadding)
        )
    }
}

@Composable
private fun resolveParagraphStyle(text: String): Pair<TextStyle, Dp> {
    // Branches are tried in order and the first match wins. matches() has to cover the whole line,
    // so each pattern ends in .* to accept any heading text.
    return when {
        // 文档主标题（「新语用户服务协议」 / 「新语隐私政策」）
        text == "新语用户服务协议" || text == "新语隐私政策" -> {
            TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 22.sp,
                lineHeight = 32.sp,
                fontWeight = FontWeight.Bold
            ) to 0.dp
        }
        // 生效日期行
        text.startsWith("生效日期：") -> {
            TextStyle(
                color = XinYuTheme.colors.textHint,
                fontSize = 13.sp,
                lineHeight = 20.sp
            ) to 8.dp
        }
        // 章节标题「第一条 XXX」
        text.matches(Regex("^第[一二三四五六七八九十百]+条.*")) -> {
            TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.Bold
            ) to 20.dp
        }
        // 一级标题「一、XXX」
        text.matches(Regex("^[一二三四五六七八九十百]+、.*")) -> {
            TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.Bold
            ) to 20.dp
        }
        // 二级标题「1.1 XXX」
        text.matches(Regex("^\\d+\\.\\d+.*")) -> {
            TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.SemiBold
            ) to 12.dp
        }
        // 三级标题「（一）XXX」
        text.matches(Regex("^（[一二三四五六七八九十]+）.*")) -> {
            TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 14.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.Medium
            ) to 8.dp
        }
        // 正文
        else -> {
            TextStyle(
                color = XinYuTheme.colors.textSecondary,
                fontSize = 14.sp,
                lineHeight = 22.sp
            ) to 4.dp
        }
    }
}
