package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

internal class ActionTargetSetter(
    private val item: GroupMessageItem,
    private val actionTargetState: MutableState<GroupMessageItem?>,
) : () -> Unit {
    override fun invoke() {
        // Recalled messages never become action targets; the tap is ignored.
        if (!item.recalled) actionTargetState.value = item
    }
}
