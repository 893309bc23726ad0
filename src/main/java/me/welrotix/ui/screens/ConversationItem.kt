package me.welrotix.ui.screens

/**
 * 会话列表项。
 */
data class ConversationItem(
    val type: String,              // 会话类型（"group" 为群聊，其余为私聊）
    val peerXinyuId: String,       // 私聊：对方心屿号
    val peerNickname: String,      // 私聊：对方昵称
    val peerAvatarUrl: String,     // 私聊：对方头像
    val groupNo: String,           // 群聊：群号
    val groupName: String,         // 群聊：群名称
    val groupAvatarUrl: String,    // 群聊：群头像
    val lastMsgType: String,       // 最后一条消息类型
    val lastContent: String,       // 最后一条消息内容
    val lastTime: Long,            // 最后消息时间戳
    val unreadCount: Int,          // 未读数
) {
    /** 是否群聊 */
    val isGroup: Boolean get() = type == "group"

    /** 唯一 key */
    val key: String get() = if (type == "group") "g_$groupNo" else "p_$peerXinyuId"

    /** 显示名称 */
    val displayName: String get() = if (type == "group") (groupName.ifEmpty { groupNo }) else (peerNickname.ifEmpty { peerXinyuId })

    /** 显示头像 */
    val displayAvatar: String get() = if (type == "group") groupAvatarUrl else peerAvatarUrl
}
