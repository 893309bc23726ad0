package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

private class ActionTargetSetter(
    private val item: ChatMessageItem,
    private val actionTarget: MutableState<ChatMessageItem?>,
) : () -> Unit {
    override fun invoke() {
        // Recalled messages never become an action target.
        if (!item.recalled) setActionTarget(actionTarget, item)
    }
}
