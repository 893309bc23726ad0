package me.welrotix

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import me.welrotix.business.BanApi
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AppNoticeHost

/**
 * Root composable that hosts both the navigation graph and global notices.
 */
@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    val context = LocalContext.current
    val sessionManager = remember { SessionManager(context) }

    // Picked once per composition; after that, login and logout move between screens by
    // navigating, not by changing the start destination.
    val startDestination = remember {
        if (sessionManager.isLoggedIn()) "home" else "login"
    }

    var showKicked by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose { }
    }

    var banKicked by remember { mutableStateOf(false) }
    var banBlocked by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose { }
    }

    // A blocked account is disconnected, logged out and sent back to the login screen
    LaunchedEffect(banBlocked) {
        if (banBlocked) {
            // The flag is cleared first so that a later true value changes the key and runs this
            // effect again.
            banBlocked = false
            WebSocketManager.getInstance().disconnect()
            sessionManager.clearSession()
            navController.navigate("login") {
                // popUpTo(0) with inclusive removes the whole back stack, so Back cannot return to
                // a logged-in screen.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    var versionInvalid by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        onDispose { }
    }

    LaunchedEffect(versionInvalid) {
        if (versionInvalid) {
            // The socket is dropped as soon as the flag turns true, so the dialog's re-login
            // button only clears the session.
            WebSocketManager.getInstance().disconnect()
        }
    }

    // Check the ban status again whenever the stored token changes
    val banCheckToken = sessionManager.getToken()
    // The token is read again on every recomposition, so this effect restarts only when the stored
    // value changes; a null or empty token sends no ban request.
    LaunchedEffect(banCheckToken) {
        if (!banCheckToken.isNullOrEmpty()) {
            BanApi.banStatus(banCheckToken, object : ApiClient.ApiCallback {
                override fun onSuccess(result: Boolean) {
                    if (result) {
                        banKicked = true
                    }
                }

                // A failed check leaves the session and the current screen as they are.
                override fun onError(message: String) {
                }
            })
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = Modifier.padding(innerPadding)
            ) {
                composable("login") {
                    LoginScreen(navController = navController, sessionManager = sessionManager)
                }
                composable("home") {
                    HomeScreen(navController = navController, sessionManager = sessionManager)
                }
            }
        }
        AppNoticeHost(Modifier.align(Alignment.TopCenter))
    }

    if (showKicked) {
        // The empty dismiss handler and these dialog properties leave the buttons as the only way
        // to close the dialog.
        AlertDialog(
            onDismissRequest = { },  // 无法关闭
            confirmButton = {
                Button(onClick = {
                    showKicked = false
                    WebSocketManager.getInstance().disconnect()
                    sessionManager.clearSession()
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }) {
                    Text("重新登录")
                }
            },
            title = { Text("登录已失效") },
            text = { Text("您的账号已在其他设备登录，当前会话已失效。") },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }

    // Re-login follows the same order as the kicked dialog: disconnect, clear the session, then
    // reset navigation to login.
    if (banKicked) {
        AlertDialog(
            onDismissRequest = { },  // 无法关闭
            confirmButton = {
                Button(onClick = {
                    banKicked = false
                    WebSocketManager.getInstance().disconnect()
                    sessionManager.clearSession()
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }) {
                    Text("重新登录")
                }
            },
            title = { Text("被踢出登录") },
            text = { Text("您的账号已被管理员踢出登录，请重新登录后使用。") },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }

    if (versionInvalid) {
        AlertDialog(
            onDismissRequest = { },  // 无法关闭
            confirmButton = {
                Button(onClick = {
                    versionInvalid = false
                    sessionManager.clearSession()
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }) {
                    Text("重新登录")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    (context as? Activity)?.finish()
                }) {
                    Text("退出应用")
                }
            },
            title = { Text("发现新版本") },
            text = { Text("检测到新版本，请下载安装后继续使用。") },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }
}
