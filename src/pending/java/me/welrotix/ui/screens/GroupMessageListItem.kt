package me.welrotix.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Renders one row of the group chat and routes its clicks, long-presses and selection toggles into
 * the shared state holders.
 */
@Composable
private fun GroupMessageListItem(
    items: List<GroupMessageItem>,
    index: Int,
    myXinyuId: String,
    onAvatarClick: (GroupMessageItem) -> Unit,
    onOpenMerged: (GroupMessageItem) -> Unit,
    multiSelect: MutableState<Boolean>,
    selectedIds: MutableState<Set<Long>>,
    viewingMessage: MutableState<GroupMessageItem?>,
    actionTarget: MutableState<GroupMessageItem?>,
) {
    val item = items[index]
    // A message counts as mine only when its sender id exactly equals myXinyuId.
    val isMine = item.fromXinyuId == myXinyuId
    GroupMessageRow(
        message = item,
        isMine = isMine,
        isMultiSelectMode = multiSelect.value,
        isSelected = selectedIds.value.contains(item.id),
        onOpenViewer = { viewingMessage.value = it },
        onAvatarClick = { onAvatarClick(item) },
        onLongPress = { actionTarget.value = item },
        onToggleSelect = {
            // Add the message to the selection, or remove it if already selected
            selectedIds.value = if (selectedIds.value.contains(item.id)) {
                // Assign a new set rather than mutating it, so the state change is noticed.
                selectedIds.value - item.id
            } else {
                selectedIds.value + item.id
            }
        },
        onOpenMerged = { onOpenMerged(item) },
    )
}
