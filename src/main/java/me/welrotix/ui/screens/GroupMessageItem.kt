/*
 * Immutable record of one group chat message; sending, local and recalled default to false, and
 * senderRole defaults to empty.
 */
package me.welrotix.ui.screens

data class GroupMessageItem(
    val id: Long,
    val fromXinyuId: String,
    val fromNickname: String,
    val fromAvatarUrl: String,
    val msgType: String,
    val content: String,
    val createdAt: Long,
    val sending: Boolean = false,
    val local: Boolean = false,
    val senderRole: String = "",
    val recalled: Boolean = false
)
