package me.welrotix

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.ui.screens.CreateGroupScreen
import me.welrotix.ui.screens.GroupChatScreen
import me.welrotix.ui.screens.GroupListScreen
import me.welrotix.ui.screens.JoinGroupScreen

private fun navigateToPeerChat(controller: NavHostController, peerXinyuId: String, peerNickname: String, peerAvatarUrl: String) {
    // Each value is encoded separately so an id or nickname holding '/', '?' or '&' cannot split
    // the route or its query.
    controller.navigate("chat/${Uri.encode(peerXinyuId)}?nickname=${Uri.encode(peerNickname)}&avatar=${Uri.encode(peerAvatarUrl)}")
}

private fun navigateToReport(controller: NavHostController) {
    controller.navigate("report")
}

private fun popBackFromPeerChat(controller: NavHostController) {
    controller.popBackStack()
}
