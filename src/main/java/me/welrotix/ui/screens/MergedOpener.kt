/*
 * Binds one message so a no-argument click passes its content onward.
 */
package me.welrotix.ui.screens

internal class MergedOpener(
    private val onOpenMerged: (String) -> Unit,
    private val item: GroupMessageItem,
) : () -> Unit {
    override fun invoke() = onOpenMerged(item.content)
}
