/*
 * Returns null for every input, whatever its type or value.
 */
package me.welrotix.ui.screens

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
