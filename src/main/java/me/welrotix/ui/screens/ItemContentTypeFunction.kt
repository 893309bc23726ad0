/*
 * Looks up items[index] and returns contentType for it; an index out of range throws.
 */
package me.welrotix.ui.screens

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
