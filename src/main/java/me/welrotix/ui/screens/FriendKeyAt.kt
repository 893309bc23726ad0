/*
 * Works like FriendContentTypeAt, but applies key instead.
 */
package me.welrotix.ui.screens

/** items(key = ...) 的键函数：按下标取出列表项后求键 */
class FriendKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<FriendItem>,
) : (Any?) -> Any? {
    /**
     * A null or non-Number index throws, and fractional values truncate.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(i: Int): Any? = key(items[i])
}
