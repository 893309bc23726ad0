/*
 * Builds the app's three-tab home shell: a bottom navigation bar whose selected index decides
 * which of ConversationListScreen, ContactsScreen or ProfileScreen fills the content area.
 * MainScreen performs no navigation itself; it only hands the callbacks it receives down to the
 * tab screens, so the caller carries out every route change. The tab index lives in saveable
 * state, and all three bar items share one colour scheme from navItemColors.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import me.welrotix.ui.components.AntdPrimary
import me.welrotix.ui.theme.XinYuTheme

/**
 * Several callbacks (chat, scan, my QR) are passed to more than one tab screen, so changing a
 * signature here touches every tab that receives it.
 */
@Composable
fun MainScreen(
    onNavigateToChat: (userId: String, username: String, nickname: String) -> Unit,
    onNavigateToAddFriend: () -> Unit,
    onNavigateToFriendRequests: () -> Unit,
    onNavigateToBlacklist: () -> Unit,
    onNavigateToMyQr: () -> Unit,
    onNavigateToScan: () -> Unit,
    onNavigateToGroupList: () -> Unit,
    onNavigateToGroupChat: (groupId: String, groupName: String, announcement: String) -> Unit,
    onNavigateToCreateGroup: () -> Unit,
    onNavigateToBanAdmin: () -> Unit,
    onNavigateToReportManage: () -> Unit,
    onLogout: () -> Unit
) {
    // rememberSaveable keeps the chosen tab across configuration changes and state restoration,
    // starting at 0, the conversation list. Only 0, 1 and 2 have a branch below; any other value
    // would leave the content area empty.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }

    // Only the bottom inset from innerPadding is applied to the Box, so the bar never covers
    // content while no top inset is reserved here.
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = XinYuTheme.colors.surface) {
                // Each item writes its own index into selectedTab; that index must match the
                // branch in the when below that shows its screen.
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    icon = { Icon(Icons.Default.Email, contentDescription = null) },
                    label = { Text("会话") },
                    colors = navItemColors(),
                )
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    icon = { Icon(Icons.Default.Person, contentDescription = null) },
                    label = { Text("通讯录") },
                    colors = navItemColors(),
                )
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    icon = { Icon(Icons.Default.AccountCircle, contentDescription = null) },
                    label = { Text("我") },
                    colors = navItemColors(),
                )
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = innerPadding.calculateBottomPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // Switching tabs removes the previous screen from composition, so state remembered
            // only inside a tab screen is discarded when the user moves away and recreated on
            // return.
            when (selectedTab) {
                0 -> ConversationListScreen(
                    onNavigateToChat = onNavigateToChat,
                    onNavigateToGroupChat = onNavigateToGroupChat,
                    onNavigateToScan = onNavigateToScan,
                    onNavigateToMyQr = onNavigateToMyQr,
                    onNavigateToCreateGroup = onNavigateToCreateGroup
                )
                1 -> ContactsScreen(
                    onNavigateToChat = onNavigateToChat,
                    onNavigateToAddFriend = onNavigateToAddFriend,
                    onNavigateToFriendRequests = onNavigateToFriendRequests,
                    onNavigateToBlacklist = onNavigateToBlacklist,
                    onNavigateToGroupList = onNavigateToGroupList,
                    onNavigateToScan = onNavigateToScan
                )
                2 -> ProfileScreen(
                    onLogout = onLogout,
                    onNavigateToMyQr = onNavigateToMyQr,
                    onNavigateToScan = onNavigateToScan,
                    onNavigateToBanAdmin = onNavigateToBanAdmin,
                    onNavigateToReportManage = onNavigateToReportManage
                )
            }
        }
    }
}

/**
 * The indicator is transparent, so selection shows only through colour: AntdPrimary for the
 * selected item, gray otherwise. It is composable because NavigationBarItemDefaults.colors must be
 * called from composition.
 */
@Composable
private fun navItemColors() = NavigationBarItemDefaults.colors(
    selectedIconColor = AntdPrimary,
    selectedTextColor = AntdPrimary,
    indicatorColor = Color.Transparent,
    unselectedIconColor = Color.Gray,
    unselectedTextColor = Color.Gray
)
