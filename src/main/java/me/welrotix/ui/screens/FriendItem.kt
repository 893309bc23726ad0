/*
 * Immutable value holding a friend's xinyuId, nickname and avatar url.
 */
package me.welrotix.ui.screens

data class FriendItem(val xinyuId: String, val nickname: String, val avatarUrl: String)
