package me.welrotix.ui.screens

// LazyListScope.items(items, key, contentType, itemContent) 用到的函数
/** items 的默认 contentType：对任何 item 都返回 null */
class NullContentTypeFunction : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item shares one null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
