/*
 * Builds avatar click handlers that pass a xinyu id to onAvatarClick: the sender's id for group
 * items, and for a direct chat either your own id or the peer's.
 */
package me.welrotix.ui.screens

private class AvatarClickAction(
    private val onAvatarClick: (String) -> Unit,
    private val isMine: Boolean,
    private val myXinyuId: String,
    private val peerXinyuId: String,
) : () -> Unit {
    override fun invoke() {
        onAvatarClick(if (isMine) myXinyuId else peerXinyuId)
    }
}

internal class GroupAvatarClickAction(
    private val onAvatarClick: (String) -> Unit,
    private val item: GroupMessageItem,
) : () -> Unit {
    override fun invoke() = onAvatarClick(item.fromXinyuId)
}
