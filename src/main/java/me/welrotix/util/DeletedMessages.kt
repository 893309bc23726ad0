/*
 * Keeps a set of message ids per conversation in SharedPreferences, stored as a string set keyed
 * by the conversation id.
 */
package me.welrotix.util

import android.content.Context

/** 本地“仅自己删除”的消息 id，按会话保存在 SharedPreferences 中。 */
object DeletedMessages {
    private const val PREFS = "deleted_messages"

    /**
     * Stored entries that don't parse as Long are dropped, and an unknown conversation gives an
     * empty set.
     */
    fun getDeleted(context: Context, conversationId: String): Set<Long> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(conversationId, emptySet())!!.mapNotNull { it.toLongOrNull() }.toSet()

    fun addDeleted(context: Context, conversationId: String, ids: Collection<Long>) {
        // This is a set union, so ids already stored are not duplicated.
        val all = getDeleted(context, conversationId) + ids
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(conversationId, all.map { it.toString() }.toSet()).apply()
    }
}
