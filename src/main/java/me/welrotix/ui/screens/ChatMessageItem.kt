/*
 * Immutable message value whose sending, local and recalled flags stay false unless a caller
 * passes them.
 */
package me.welrotix.ui.screens

data class ChatMessageItem(
    val id: Long,
    val fromXinyuId: String,
    val msgType: String,
    val content: String,
    val createdAt: Long,
    val sending: Boolean = false,
    val local: Boolean = false,
    val recalled: Boolean = false
)
