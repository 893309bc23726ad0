package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.ui.components.AvatarImage
import me.welrotix.ui.theme.XinYuTheme

// Shows one block of the group settings list: the member rows in groups of five,
// with a role label for owners and admins. A helper used here is declared elsewhere in the class:
// fun canOperate(s: String, state: MutableState<String>, item: GroupMemberItem): Boolean
@Composable
fun LazyItemScope.MemberGrid(myRole: String, members: MutableState<List<GroupMemberItem>>,
    myUserId: MutableState<String>, selectedMember: MutableState<GroupMemberItem?>
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(XinYuTheme.colors.surface).padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        // Rows hold five members each and the last may be short; 12 members give rows of 5, 5 and
        // 2. An empty list draws no rows, only the gap below.
        val rows = members.value.chunked(5)
        rows.forEach { row ->
            Row(modifier = Modifier.fillMaxWidth()) {
                row.forEach { m ->
                    val canOp = canOperate(myRole, myUserId, m)
                    // Every cell takes an equal fifth of the row. Tapping selects the member only
                    // when canOperate returns true; otherwise the cell ignores taps.
                    Column(
                        modifier = Modifier.weight(1f)
                            .clickable(enabled = canOp) { selectedMember.value = m }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AvatarImage(url = m.avatarUrl, size = 48.dp)
                        Spacer(Modifier.height(4.dp))
                        // An empty nickname falls back to xinyuId, so the label is never blank for
                        // that reason.
                        Text(
                            if (m.nickname.isEmpty()) m.xinyuId else m.nickname,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = TextStyle(
                                color = XinYuTheme.colors.textPrimary,
                                fontSize = 11.sp,
                            ),
                        )
                        // Only the exact strings "owner" and "admin" get a role label; any other
                        // role shows none.
                        if (m.role == "owner" || m.role == "admin") {
                            val roleText = if (m.role == "owner") "群主" else "管理员"
                            Text(
                                roleText,
                                style = TextStyle(
                                    color = XinYuTheme.colors.primary,
                                    fontSize = 10.sp,
                                ),
                            )
                        }
                    }
                }
                // fill empty cells
                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // This sits outside the Column, so the gap below has no surface background.
    Spacer(Modifier.height(8.dp))
}
