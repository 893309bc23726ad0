/*
 * Stores a chat or group message as the action target when invoked, but only if it is not
 * recalled.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

private class ActionTargetSetter(
    private val item: ChatMessageItem,
    private val actionTarget: MutableState<ChatMessageItem?>,
) : () -> Unit {
    override fun invoke() {
        // A recalled item leaves the current target as it was.
        if (!item.recalled) setActionTarget(actionTarget, item)
    }
}

internal class GroupActionTargetSetter(
    private val item: GroupMessageItem,
    private val actionTargetState: MutableState<GroupMessageItem?>,
) : () -> Unit {
    override fun invoke() {
        if (!item.recalled) actionTargetState.value = item
    }
}
