package me.welrotix.ui.screens

// LazyListScope.items(items, key, contentType, itemContent) 用到的函数
/** 给 key 形参传：以 (index) 读 items 的 key 函数 */
class ConversationItemKeyLookup(
    private val key: (ConversationItem) -> Any,
    private val items: List<ConversationItem>,
) : (Int) -> Any {
    /**
     * An index outside items throws; duplicate keys make the lazy list throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
