/*
 * Looks up items[index] and returns the key lambda's result for it.
 */
package me.welrotix.ui.screens

private class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
