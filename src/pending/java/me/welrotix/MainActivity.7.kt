package me.welrotix

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.ui.screens.MyQrScreen
import me.welrotix.ui.screens.ScanScreen
import me.welrotix.ui.screens.UserProfileScreen

// Optional string route argument, empty when absent.
private fun NavArgumentBuilder.optionalStringArgument() {
    type = NavType.StringType
    // Having a default lets the route match when this argument is left out; it then reads as "".
    defaultValue = ""
}

// Required string route argument.
private fun NavArgumentBuilder.requiredStringArgument() {
    type = NavType.StringType
}

// Scan — routes to the scanned user, group or web page, dropping the scan screen from the back stack.
@Composable
private fun AnimatedContentScope.ScanRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    ScanScreen(
        onBack = { controller.popBackStack() },
        onScanGroup = { groupId, name, _ ->
            controller.navigate("group_chat/${Uri.encode(groupId)}?name=${Uri.encode(name)}") {
                // Inclusive also removes the "scan" entry itself, so Back from the group chat
                // returns to the screen that opened the scanner, not to the camera.
                popUpTo("scan") { inclusive = true }
            }
        },
        onScanPrivate = { xinyuId ->
            controller.navigate("user_profile/${Uri.encode(xinyuId)}") {
                popUpTo("scan") { inclusive = true }
            }
        },
        onScanWeb = { url ->
            controller.navigate("web/${Uri.encode(url)}") {
                popUpTo("scan") { inclusive = true }
            }
        }
    )
}

// My QR Code
@Composable
private fun AnimatedContentScope.MyQrRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    MyQrScreen(onBack = { controller.popBackStack() })
}

// User Profile — the route carries the user's xinyuId.
@Composable
private fun AnimatedContentScope.UserProfileRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    // The arguments bundle may be null, which also yields "".
    val xinyuId = backStackEntry.arguments?.getString("xinyuId") ?: ""
    UserProfileScreen(
        xinyuId = xinyuId,
        onBack = { userProfileBack(controller) },
        onChat = { peerXinyuId, peerNickname, peerAvatarUrl -> startChatWithPeer(controller, peerXinyuId, peerNickname, peerAvatarUrl) },
        onAddSuccess = { userProfileSecondaryAction(controller) }
    )
}
