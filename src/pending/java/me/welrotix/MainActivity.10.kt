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
import me.welrotix.ui.screens.WebViewScreen

private val NoOpAction = {}

/** 路由参数按字符串类型解析。 */
private val StringNavArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

@Composable
private fun WebViewRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val url = backStackEntry.arguments?.getString("url") ?: ""
    WebViewScreen(url) { navController.popBackStack() }
}

/** 关闭对话框，断开连接并清除会话，然后回到登录页并清空返回栈。 */
@Composable
private fun LogoutConfirmButton(
    sessionManager: SessionManager,
    navController: NavHostController,
    dialogVisible: MutableState<Boolean>,
    label: String,
) {
    TextButton(onClick = {
        dialogVisible.value = false
        WebSocketManager.getInstance().disconnect()
        sessionManager.clearSession()
        navController.navigate("login") {
            // popUpTo(0) with inclusive removes every back stack entry, so Back cannot return to
            // screens from the logged-out session.
            popUpTo(0) { inclusive = true }
        }
    }) { Text(label, color = Color.Red) }
}

/** 跳转官方网站，使用外部浏览器。 */
@Composable
private fun OpenWebsiteButton(context: android.content.Context) {
    val siteUrl = "https://www.app.example/"
    // runCatching drops the failure when startActivity throws, such as when no app can handle the
    // link, so the tap does nothing.
    TextButton(onClick = {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(siteUrl)).apply {
            // NEW_TASK lets startActivity work when the context is not an Activity.
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
    }) { Text("官网") }
}
