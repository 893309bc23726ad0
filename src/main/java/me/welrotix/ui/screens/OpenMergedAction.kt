/*
 * Click handler that passes the message content unchanged to onOpenMerged.
 */
package me.welrotix.ui.screens

private class OpenMergedAction(
    private val onOpenMerged: (String) -> Unit,
    private val item: ChatMessageItem,
) : () -> Unit {
    override fun invoke() {
        onOpenMerged(item.content)
    }
}
