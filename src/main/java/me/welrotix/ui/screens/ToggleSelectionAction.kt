/*
 * Click handler that adds the item's id to the selected set if it is absent and removes it if
 * present, writing a new set each time.
 */
package me.welrotix.ui.screens

import androidx.compose.runtime.MutableState

private class ToggleSelectionAction(
    private val item: ChatMessageItem,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        if (item.id in getSelectedIds(selectedIds)) {
            setSelectedIds(selectedIds, getSelectedIds(selectedIds) - item.id)
        } else {
            setSelectedIds(selectedIds, getSelectedIds(selectedIds) + item.id)
        }
    }
}
