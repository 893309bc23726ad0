package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.emptySet
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.theme.XinYuTheme

@Composable
fun GroupSettingsScreen(
    groupId: String,
    onBack: () -> Unit,
    onAddMember: () -> Unit,
    onGroupDismissed: () -> Unit,
    onOpenAnnouncements: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    // The draft is reseeded from the current name on every open, so edits abandoned earlier are
    // not shown again.
    val openNameEditor = {
        setEditText(nameDraft, nameText(groupName))
        setNameDialogVisible(showNameDialog, true)
    }
    // Copies the displayed number, not groupId.
    val copyGroupNumber = {
        clipboardManager.setText(AnnotatedString(displayNumber.value))
        AppNotice.success("群号已复制")
    }
    val openNoticeEditor = {
        setEditText(noticeDraft, noticeText(notice))
        setNoticeDialogVisible(showNoticeDialog, true)
    }
    val invite = {
        setInviteSheetVisible(showInviteSheet, true)
    }
    val openAnnouncements = {
        onOpenAnnouncements()
    }
}

@Composable
fun LazyItemScope.InviteFriendItem(
    groupId: String,
    memberCount: MutableIntState,
    selectedIds: MutableState<Set<String>>,
    friends: MutableState<List<FriendItem>>,
    showFriendPicker: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .background(XinYuTheme.colors.surface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "群成员（${memberCountOf(memberCount)}）",
                style = androidx.compose.ui.text.TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            // Takes all leftover width, pushing the invite text to the row's trailing edge.
            Spacer(modifier = Modifier.weight(1f))
            // Clears the previous selection and reloads friends before opening the picker
            val invite = remember(groupId) {
                {
                    // The selection is emptied before the picker shows, so it never opens with
                    // ticks left from an earlier invite.
                    setSelectedIds(selectedIds, emptySet())
                    loadFriends(groupId, friends)
                    // Made visible last, after the reset and the friend load have been started.
                    setFriendPickerVisible(showFriendPicker, true)
                }
            }
            Text(
                text = "邀请好友",
                style = androidx.compose.ui.text.TextStyle(
                    color = XinYuTheme.colors.primary,
                    fontSize = 14.sp,
                ),
                modifier = Modifier.clickable(onClick = invite),
            )
        }
    }
}
