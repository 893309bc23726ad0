/*
 * Immutable row data for one group member, with muted defaulting to false.
 */
package me.welrotix.ui.screens

data class GroupMemberItem(
    val xinyuId: String,
    val nickname: String,
    val avatarUrl: String,
    val role: String,
    val muted: Boolean = false
)
