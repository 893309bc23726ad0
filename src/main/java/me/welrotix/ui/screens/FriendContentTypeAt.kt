/*
 * Both invoke overloads end in contentType(items[i]).
 */
package me.welrotix.ui.screens

/** items(contentType = ...) 的类型函数：按下标取出列表项后求类型 */
class FriendContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<FriendItem>,
) : (Any?) -> Any? {
    /**
     * A null or non-Number index throws, and 2.7 truncates to items[2].
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(i: Int): Any? = contentType(items[i])
}
