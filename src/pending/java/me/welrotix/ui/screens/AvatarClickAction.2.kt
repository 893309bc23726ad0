package me.welrotix.ui.screens

internal class AvatarClickAction(
    private val onAvatarClick: (String) -> Unit,
    private val item: GroupMessageItem,
) : () -> Unit {
    /**
     * Passes the sender's id, not the whole item.
     */
    override fun invoke() = onAvatarClick(item.fromXinyuId)
}
