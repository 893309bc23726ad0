package me.welrotix.ui.screens

// LazyListScope.items(items, key, contentType, itemContent) 用到的函数
/** 给 contentType 形参传：以 (index) 读 items 的 contentType 函数 */
class ConversationItemTypeLookup(
    private val contentType: (ConversationItem) -> Any?,
    private val items: List<ConversationItem>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; equal types let rows reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
