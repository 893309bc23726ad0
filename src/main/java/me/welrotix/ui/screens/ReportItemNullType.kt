package me.welrotix.ui.screens

// Default content type for report list items: every item has none.
object ReportItemNullType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
