package me.welrotix

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import me.welrotix.ui.screens.AddFriendScreen
import me.welrotix.ui.screens.BlacklistScreen
import me.welrotix.ui.screens.FriendRequestsScreen
import me.welrotix.ui.screens.MainScreen

// Navigation content for the main, add-friend, friend-requests and blacklist destinations,
// along with the argument setup for string navigation arguments.

@Composable
private fun mainScreenContent(
    manager: SessionManager,
    ctx: Context,
    navController: NavHostController
) {
    val token = manager.getToken()

    // Keyed on the token, so the check restarts whenever the token changes and is cancelled when
    // this content leaves composition.
    LaunchedEffect(token) {
        launchedSessionCheck(token, ctx)
    }

    // Every route value is passed through Uri.encode so that a slash, "?" or "&" in an id,
    // nickname or avatar cannot break the route pattern.
    MainScreen(
        onChatClick = { peerId, peerNick, peerAvatar ->
            navController.navigate("chat/${Uri.encode(peerId)}?nickname=${Uri.encode(peerNick)}&avatar=${Uri.encode(peerAvatar)}")
        },
        onAddFriend = { navController.navigate("add_friend") },
        onFriendRequests = { navController.navigate("friend_requests") },
        onBlacklist = { navController.navigate("blacklist") },
        onMyQrCode = { navController.navigate("my_qr") },
        onScan = { navController.navigate("scan") },
        onGroupList = { navController.navigate("group_list") },
        onGroupChatClick = { groupNo, groupName, _ ->
            navController.navigate("group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(groupName)}")
        },
        onCreateGroup = { navController.navigate("create_group") },
        onBanAdmin = { navController.navigate("ban_admin") },
        onReportManage = { navController.navigate("report_manage") },
        onLogout = {
            WebSocketManager.getInstance().disconnect()
            manager.clearSession()
            navController.navigate("login") {
                // Popping up to 0 inclusively clears the whole back stack, so Back from login
                // cannot return to screens that need the cleared session.
                popUpTo(0) { inclusive = true }
            }
        }
    )
}

@Composable
private fun addFriendContent(navController: NavHostController) {
    AddFriendScreen(
        onBack = { navController.popBackStack() }
    )
}

@Composable
private fun friendRequestsContent(navController: NavHostController) {
    FriendRequestsScreen(
        onBack = { navController.popBackStack() }
    )
}

@Composable
private fun blacklistContent(navController: NavHostController) {
    BlacklistScreen(
        onBack = { navController.popBackStack() }
    )
}

/**
 * Marks a navigation argument as a string.
 */
private fun navArgStr(b: NavArgumentBuilder) {
    b.type = NavType.StringType
}
