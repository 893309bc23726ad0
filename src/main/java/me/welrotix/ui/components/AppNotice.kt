package me.welrotix.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppNotice {
    enum class Type { SUCCESS, ERROR, WARN }
    class Notice(val id: Long, val type: Type, val message: String)

    private var nextId: Long = 0

    var current: Notice? by mutableStateOf(null)
        private set

    @Synchronized
    fun show(message: String, type: Type = Type.WARN) {
        // Each call gets a fresh id, starting at 1, even when the message repeats.
        nextId++
        current = Notice(nextId, type, message)
    }

    fun success(message: String) = show(message, Type.SUCCESS)

    fun error(message: String) = show(message, Type.ERROR)

    fun warn(message: String) = show(message, Type.WARN)

    fun dismiss(id: Long) {
        // Only the current id clears the notice, so a late dismiss of an older notice cannot hide
        // a newer one.
        if (current?.id == id) current = null
    }
}
