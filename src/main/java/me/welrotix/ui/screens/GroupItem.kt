/*
 * Immutable data holder for one group: number, name, avatar, member count and role.
 */
package me.welrotix.ui.screens

data class GroupItem(
    val groupNo: String,
    val name: String,
    val avatarUrl: String,
    val memberCount: Int,
    val role: String,
)
