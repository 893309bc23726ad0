package me.welrotix.ui.screens

/**
 * Unified forwarding target — represents either a group or a private
 * friend conversation.
 *
 * @param isGroup true for a group chat, false for a friend (private) chat.
 * @param id      group id or friend xinyuId.
 * @param name    display name of the conversation.
 * @param avatarUrl avatar url of the conversation.
 */
internal data class ForwardTarget(
    val isGroup: Boolean,
    val id: String,
    val name: String,
    val avatarUrl: String
)
