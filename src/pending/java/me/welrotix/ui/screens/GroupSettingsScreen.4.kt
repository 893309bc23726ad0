package me.welrotix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.R
import me.welrotix.business.GroupApi
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

// State accessors used below, declared elsewhere in this file:
// fun setFlag(state: MutableState<Boolean>, z: Boolean)
// fun friendsOf(state: MutableState<List<FriendItem>>): List<FriendItem>
// fun selectedIdsOf(state: MutableState<Set<String>>): Set<String>
// fun setSelectedIds(state: MutableState<Set<String>>, set: Set<String>)
// fun setSelectedMember(state: MutableState<GroupMemberItem?>, item: GroupMemberItem?)

// ============================================================
// Private sub-composables (extracted from GroupSettingsScreen)
// ============================================================

// Selectable friend list for the invite dialog; tapping a row toggles its id in the selection.
@Composable
private fun friendListContent(
    friends: MutableState<List<FriendItem>>,
    selectedIds: MutableState<Set<String>>
) {
    // The height is capped at 320 dp, so a long friend list scrolls inside the dialog instead of
    // stretching it.
    LazyColumn(
        modifier = Modifier.heightIn(max = 320.dp)
    ) {
        // Rows are keyed by xinyuId so each row keeps its identity when the list changes.
        // Compose's LazyColumn throws if two friends share an id, so the list must not hold
        // duplicate ids.
        items(friendsOf(friends).size, key = { friendsOf(friends)[it].xinyuId }) { index ->
            val friend = friendsOf(friends)[index]
            // The check state is read during composition, and the click lambda captures it. A tap
            // therefore toggles based on what the row currently shows.
            val checked = selectedIdsOf(selectedIds).contains(friend.xinyuId)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Set minus and plus return a new set instead of changing the old one.
                        // Assigning that new set to the state is what triggers recomposition.
                        // Removing an id that is absent, or adding one already present, leaves the
                        // contents unchanged.
                        if (checked) setSelectedIds(selectedIds, selectedIdsOf(selectedIds) - friend.xinyuId)
                        else setSelectedIds(selectedIds, selectedIdsOf(selectedIds) + friend.xinyuId)
                    }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    if (checked) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                    null,
                    // Checkbox tint depends on check state
                    tint = if (checked) XinYuTheme.colors.primary else XinYuTheme.colors.textHint
                )
                Spacer(Modifier.width(8.dp))
                AvatarImage(friend.avatarUrl, 36.dp)
                Spacer(Modifier.width(8.dp))
                // An empty nickname falls back to the xinyuId, so a row never shows blank text.
                Text(
                    friend.nickname.ifEmpty { friend.xinyuId },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = XinYuTheme.colors.textPrimary,
                        fontSize = 14.sp
                    )
                )
            }
        }
    }
}

// Sends the invitation for the selected friends; with nothing selected it just closes the dialog.
@Composable
private fun inviteButton(
    groupId: String,
    groupNo: String,
    selectedIds: MutableState<Set<String>>,
    showInviteDialog: MutableState<Boolean>,
    isInviting: MutableState<Boolean>,
    inviteError: MutableState<String?>,
    inviteSucceeded: MutableState<Boolean>,
    inviteMessage: MutableState<String?>,
    invitedIds: MutableState<Set<String>>,
    retryCount: MutableIntState,
    lastError: MutableState<String?>,
    searchKeyword: MutableState<String>
) {
    TextButton(
        onClick = {
            if (selectedIdsOf(selectedIds).isEmpty()) { setFlag(showInviteDialog, false); return@TextButton }
            GroupApi.inviteToGroup(groupId, groupNo, selectedIdsOf(selectedIds).toList(), InviteCallback(
                showInviteDialog, groupId, groupNo, isInviting, inviteError, inviteSucceeded,
                inviteMessage, invitedIds, retryCount, lastError, searchKeyword
            ))
        }
    ) { Text(stringResource(R.string.group_invite_members)) }
}

@Composable
private fun cancelButton(showInviteDialog: MutableState<Boolean>) {
    TextButton(onClick = { setFlag(showInviteDialog, false) }) {
        Text(stringResource(R.string.constants_shared) + "cancel")
    }
}

private fun clearSelectedMember(selectedMember: MutableState<GroupMemberItem?>) {
    setSelectedMember(selectedMember, null)
}
