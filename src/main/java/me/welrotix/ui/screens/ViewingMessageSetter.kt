package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Function wrapper that stores the given message as the one being viewed.
 */
private class ViewingMessageSetter(
    private val viewingMessage: MutableState<ChatMessageItem?>,
) : (ChatMessageItem) -> Unit {
    override fun invoke(p1: ChatMessageItem) {
        setViewingMessage(viewingMessage, p1)
    }
}

internal class GroupViewingMessageSetter(
    private val viewingMessageState: MutableState<GroupMessageItem?>,
) : (GroupMessageItem) -> Unit {
    /**
     * Stores the tapped message as the one being viewed.
     */
    override fun invoke(item: GroupMessageItem) {
        viewingMessageState.value = item
    }
}
