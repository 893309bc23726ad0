/*
 * Callbacks that record which message is being viewed: the chat version goes through
 * setViewingMessage, and the group version writes its state directly.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

private class ViewingMessageSetter(
    private val viewingMessage: MutableState<ChatMessageItem?>,
) : (ChatMessageItem) -> Unit {
    override fun invoke(message: ChatMessageItem) {
        setViewingMessage(viewingMessage, message)
    }
}

internal class GroupViewingMessageSetter(
    private val viewingMessageState: MutableState<GroupMessageItem?>,
) : (GroupMessageItem) -> Unit {
    override fun invoke(item: GroupMessageItem) {
        viewingMessageState.value = item
    }
}
