package me.welrotix

import android.net.Uri

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import me.welrotix.ui.screens.ForwardPickerScreen
import me.welrotix.ui.screens.MergedMessageScreen
import me.welrotix.ui.screens.WebViewScreen

private val NoOpAction = {}

@Composable
private fun ForwardPickerRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // A missing msgType falls back to "text".
    val msgType = backStackEntry.arguments?.getString("msgType") ?: "text"
    val content = backStackEntry.arguments?.getString("content") ?: ""
    ForwardPickerScreen(msgType, content) { navController.popBackStack() }
}

@Composable
private fun MergedMessageRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val content = backStackEntry.arguments?.getString("content") ?: ""
    // Both forward arguments are Uri-encoded, so a slash in the content cannot split the
    // "forward/{msgType}/{content}" route into extra segments.
    MergedMessageScreen(
        content,
        { navController.popBackStack() },
        { msgType, forwardContent ->
            navController.navigate("forward/" + Uri.encode(msgType) + "/" + Uri.encode(forwardContent))
        },
    )
}
