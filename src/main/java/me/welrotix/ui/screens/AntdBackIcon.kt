/*
 * Draws the auto-mirrored back arrow, which flips in right-to-left layouts, at the given size and
 * tint, with "返回" as its accessibility description.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** 返回箭头：作为返回 IconButton 的内容 */
@Composable
fun AntdBackIcon(tint: Color, size: Dp) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = tint, modifier = Modifier.size(size))
}
