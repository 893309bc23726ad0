/*
 * Flips one message's id in a shared selection set, assigning a new set rather than mutating it.
 * Adding an id that is already present cannot happen.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectionToggle(
    private val item: GroupMessageItem,
    private val selectedIdsState: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        val next = if (item.id in selectedIdsState.value) {
            selectedIdsState.value - item.id
        } else {
            selectedIdsState.value + item.id
        }
        selectedIdsState.value = next
    }
}
