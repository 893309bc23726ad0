package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

internal class ViewingMessageSetter(
    private val viewingMessageState: MutableState<GroupMessageItem?>,
) : (GroupMessageItem) -> Unit {
    /**
     * Stores the tapped message as the one being viewed.
     */
    override fun invoke(item: GroupMessageItem) {
        viewingMessageState.value = item
    }
}
