/*
 * Immutable value holding an id, nickname and avatar URL, compared field by field.
 */
package me.welrotix.ui.screens

data class BlacklistItem(
    val xinyuId: String,
    val nickname: String,
    val avatarUrl: String
)
