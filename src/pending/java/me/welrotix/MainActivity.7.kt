package me.welrotix

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.ui.screens.ChatScreen
import me.welrotix.ui.screens.MyQrScreen
import me.welrotix.ui.screens.ScanScreen
import me.welrotix.ui.screens.UserProfileScreen

// Chat — peer arguments fall back to empty strings when absent.
@Composable
private fun AnimatedContentScope.ChatRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    val peerXinyuId  = backStackEntry.arguments?.getString("peerXinyuId")  ?: ""
    val nickname     = backStackEntry.arguments?.getString("nickname")     ?: ""
    val avatar       = backStackEntry.arguments?.getString("avatar")       ?: ""
    // Forwarded content and merged JSON can contain "/" or "?", so they are encoded before being
    // placed in the route.
    ChatScreen(
        peerXinyuId   = peerXinyuId,
        peerNickname  = nickname,
        peerAvatar    = avatar,
        onBack        = { controller.popBackStack() },
        onViewProfile = { peerId ->
            controller.navigate("user_profile/${Uri.encode(peerId)}")
        },
        onForward     = { msgType, content ->
            controller.navigate("forward/${Uri.encode(msgType)}/${Uri.encode(content)}")
        },
        onMerged      = { json ->
            controller.navigate("merged/${Uri.encode(json)}")
        },
        onReport      = {
            controller.navigate("report")
        }
    )
}
