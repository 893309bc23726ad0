/*
 * Immutable friend request record with sender details; status defaults to 0 when omitted.
 */
package me.welrotix.ui.screens

data class FriendRequestItem(
    val id: Long,
    val fromXinyuId: String,
    val fromNickname: String,
    val fromAvatarUrl: String,
    val message: String,
    val createdAt: Long,
    val status: Int = 0,
)
