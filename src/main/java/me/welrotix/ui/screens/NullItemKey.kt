/*
 * Key lambdas that return null for every item, in chat and group versions.
 */
package me.welrotix.ui.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

internal object GroupNullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
