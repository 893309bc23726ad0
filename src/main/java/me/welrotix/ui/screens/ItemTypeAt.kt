/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package me.welrotix.ui.screens

internal class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
