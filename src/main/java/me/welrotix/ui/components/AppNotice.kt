/*
 * Shows one global banner at a time. Callers use show or the success, error and warn shortcuts,
 * which replace current with a Notice that has a fresh id. AppNoticeHost reads current as Compose
 * state, slides the banner in from the top and dismisses it after two seconds. A newer notice
 * replaces the older one at once, and the id check in dismiss stops the older notice's timer from
 * clearing the newer one.
 */
package me.welrotix.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

object AppNotice {
    enum class Type { SUCCESS, ERROR, WARN }
    class Notice(val id: Long, val type: Type, val message: String)

    /**
     * This counter is raised before each use, so the first notice gets id 1. Both show and dismiss
     * synchronize on the object.
     */
    private var nextId: Long = 0

    /**
     * Because this is Compose state, any composable that reads it recomposes when it changes. Only
     * show and dismiss can assign it.
     */
    var current: Notice? by mutableStateOf(null)
        private set

    @Synchronized
    fun show(message: String, type: Type = Type.WARN) {
        // For example, two calls in a row give ids 1 and 2. A repeated message still gets a new
        // id, so it restarts the host's timer.
        nextId++
        current = Notice(nextId, type, message)
    }

    fun success(message: String) = show(message, Type.SUCCESS)

    fun error(message: String) = show(message, Type.ERROR)

    fun warn(message: String) = show(message, Type.WARN)

    @Synchronized
    fun dismiss(id: Long) {
        // Suppose notice 1's timer fires after notice 2 has been shown. The id 1 no longer
        // matches, so notice 2 stays on screen.
        if (current?.id == id) current = null
    }
}

@Composable
fun AppNoticeHost(modifier: Modifier = Modifier) {
    val notice = AppNotice.current
    // Keeps the last notice so the exit animation still has content to draw
    val snapshot = remember { mutableStateOf<AppNotice.Notice?>(null) }

    if (notice != null) {
        // The snapshot is written during composition whenever a notice is present. After dismissal
        // it keeps the last notice so the exit animation can still draw it.
        snapshot.value = notice
    }

    // The effect is keyed on the id, so each new notice cancels the previous wait and starts a
    // fresh 2000 ms one. When the key becomes null, the effect does nothing.
    LaunchedEffect(notice?.id) {
        if (notice != null) {
            delay(2000L)
            AppNotice.dismiss(notice.id)
        }
    }

    AnimatedVisibility(
        visible = notice != null,
        modifier = modifier.statusBarsPadding(),
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        // The snapshot is null only if nothing has ever been shown, so this guard draws no content
        // in that case.
        val item = snapshot.value ?: return@AnimatedVisibility
        // The notice type picks the background colour, the icon and the icon's content description
        // ("success", "error" or "warning").
        val (bgColor, icon, label) = when (item.type) {
            AppNotice.Type.SUCCESS -> Triple(Color(0xFF52C41A), Icons.Default.CheckCircle, "成功")
            AppNotice.Type.ERROR -> Triple(AntdDanger, Icons.Default.Cancel, "错误")
            AppNotice.Type.WARN -> Triple(Color(0xFFFAAD14), Icons.Default.Warning, "警告")
        }

        // The outer 16dp padding comes before the background, so it acts as a margin. The inner
        // 12dp by 10dp padding sits inside the coloured shape.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .background(bgColor, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, label, tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text(item.message, style = TextStyle(color = Color.White, fontSize = 14.sp))
        }
    }
}
