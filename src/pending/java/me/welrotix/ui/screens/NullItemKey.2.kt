package me.welrotix.ui.screens

internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list use its default position key.
     */
    override fun invoke(item: Any?) = null
}
