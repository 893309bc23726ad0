package me.welrotix

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import me.welrotix.business.BanApi
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import me.welrotix.ui.components.AppNoticeHost
import me.welrotix.ui.screens.GroupManageScreen
import me.welrotix.ui.screens.GroupSettingsScreen
import me.welrotix.ui.screens.LoginScreen
import me.welrotix.ui.theme.ThemeManager
import me.welrotix.ui.theme.XinYuTheme

class MainActivity : ComponentActivity() {
    // 沉浸式系统栏：透明状态栏/导航栏，根据主题动态切换文字颜色
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // 允许应用绘制到系统栏背后（状态栏 + 导航栏）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Must run before setContent, because the composition below reads
        // ThemeManager.isDarkTheme().
        ThemeManager.init(this)
        setContent {
            val isDark = ThemeManager.isDarkTheme()
            // 切换系统栏内容颜色：深色主题 → 浅色图标(白)；浅色主题 → 深色图标(黑)
            SideEffect {
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                // A light-bar appearance means dark icons, hence the inverse of isDark.
                controller.isAppearanceLightStatusBars = !isDark
                controller.isAppearanceLightNavigationBars = !isDark
            }
            XinYuTheme { AppNavigation() }
        }
    }
}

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
        SessionManager.setSessionInvalidListener { showKicked = true }
        SessionInvalidListenerDisposer()
    }

    val banKickedState = remember { mutableStateOf(false) }
    var banKicked by banKickedState
    val banBlockedState = remember { mutableStateOf(false) }
    var banBlocked by banBlockedState
    DisposableEffect(Unit) {
        SessionManager.setBanListener(AppNavigationBanListener(banKickedState, banBlockedState))
        BanListenerDisposer()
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
        SessionManager.setClientVersionListener { versionInvalid = true }
        ClientVersionListenerDisposer()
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
            // A failed check leaves the session and the current screen as they are.
            BanApi.banStatus(banCheckToken, BanCheckCallback(banKickedState))
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
            appNavHost(navController, startDestination, sessionManager, context, innerPadding)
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

@Composable
private fun appNavHost(
    navController: NavHostController,
    startRoute: String,
    sessionManager: SessionManager,
    context: Context,
    innerPadding: PaddingValues
) {
    // Keeping one lambda instance across recompositions, replaced only when these keys change,
    // stops NavHost from treating the builder as new and rebuilding the graph.
    val graph = remember(navController, sessionManager, context) {
        { navGraphBuilder: NavGraphBuilder -> navGraphContent(navController, sessionManager, context, navGraphBuilder) }
    }

    // Forward navigation slides the new screen in from the full width while the old one drifts a
    // quarter left (1080 px wide: ends at -270); pop runs the mirror image. All four take 300 ms.
    NavHost(
        navController = navController,
        startDestination = startRoute,
        enterTransition = {
            slideInHorizontally(tween(300)) { offset -> offset }
        },
        exitTransition = {
            slideOutHorizontally(tween(300)) { offset -> -offset / 4 }
        },
        popEnterTransition = {
            slideInHorizontally(tween(300)) { offset -> -offset / 4 }
        },
        popExitTransition = {
            slideOutHorizontally(tween(300)) { offset -> offset }
        },
        builder = graph
    )
}

/** 整个路由表：由各目的地的构建函数组成 */
private fun navGraphContent(
    navController: NavHostController,
    sessionManager: SessionManager,
    context: Context,
    navGraphBuilder: NavGraphBuilder
) {
    navGraphBuilder.loginDestination(navController)
    // TEMP: group settings entry until the group chat route is merged
    navGraphBuilder.composable(HOME_ROUTE) { Button(onClick = { navController.navigate("group_settings/" + System.getProperty("test.groupNo")) }) { Text("TEMP") } } // TEMP
    // 群设置与群管理
    navGraphBuilder.composable("group_settings/{groupNo}", arguments = listOf(navArgument("groupNo") { groupSettingsArgument(this) })) { entry ->
        GroupSettingsRoute(navController, entry)
    }
    navGraphBuilder.composable("group_manage/{groupNo}", arguments = listOf(navArgument("groupNo") { groupManageArgument(this) })) { entry ->
        GroupManageRoute(navController, entry)
    }
}

const val LOGIN_ROUTE = "login"
const val REGISTER_EMAIL_ROUTE = "register_email"
const val REGISTER_CODE_ROUTE = "register_code"
/**
 * Used both as the path placeholder and as the key the argument is read back with.
 */
const val REGISTER_CODE_ARG = "email"
const val REGISTER_PROFILE_ROUTE = "register_profile"
const val REGISTER_PROFILE_TICKET_ARG = "ticket"
const val FORGOT_ACCOUNT_ROUTE = "forgot_account"
const val PRIVACY_POLICY_ROUTE = "privacy_policy"
const val BAN_DETAIL_ROUTE = "ban_detail"
const val USER_AGREEMENT_ROUTE = "user_agreement"
const val HOME_ROUTE = "home"

private fun NavGraphBuilder.loginDestination(navController: NavHostController) {
    composable(
        route = LOGIN_ROUTE,
    ) {
        LoginScreen(
            onLoginSuccess = {
                navController.navigate(HOME_ROUTE) {
                    /*
                     * 清空整个返回栈，防止返回键回退到登录页。
                     */
                    popUpTo(0) { inclusive = true }
                }
            },
            onNavigateToRegister = { navController.navigate(REGISTER_EMAIL_ROUTE) },
            onNavigateToForgot = { navController.navigate(FORGOT_ACCOUNT_ROUTE) },
            onNavigateToAgreement = { navController.navigate(USER_AGREEMENT_ROUTE) },
            onNavigateToPrivacy = { navController.navigate(PRIVACY_POLICY_ROUTE) },
            onNavigateToBanDetail = {
                navController.navigate(BAN_DETAIL_ROUTE) {
                    // Pops everything above the login page but keeps it, so back from the ban
                    // detail screen returns to login rather than leaving the app.
                    popUpTo(LOGIN_ROUTE) { inclusive = false }
                }
            },
        )
    }
}

// ── group settings routes ──

private fun groupSettingsArgument(
    navArgument: NavArgumentBuilder
) {
    // Declaring the argument as a string lets the route read it back with getString.
    navArgument.type = NavType.StringType
}

private fun groupManageArgument(
    navArgument: NavArgumentBuilder
) {
    navArgument.type = NavType.StringType
}

@Composable
private fun AnimatedContentScope.GroupSettingsRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val groupNo = backStackEntry.arguments?.getString("groupNo") ?: ""
    // Keying remember on the controller keeps the same lambda across recompositions, so the screen
    // does not see a new callback each time.
    val onBack: () -> Unit = remember(navController) {
        { navController.popBackStack() }
    }
    // Pops down to home and keeps it on top; if home is not on the stack, nothing is popped.
    val onNavigateToHome: () -> Unit = remember(navController) {
        { navController.popBackStack("home", inclusive = false) }
    }
    val onNavigateToManage = remember(navController, backStackEntry) {
        {
            // Read when clicked, not captured from the outer groupNo; a missing argument becomes
            // an empty string, giving "group_manage/".
            val currentGroupNo = backStackEntry.arguments?.getString("groupNo") ?: ""
            navController.navigate("group_manage/${Uri.encode(currentGroupNo)}")
        }
    }
    GroupSettingsScreen(
        groupNo = groupNo,
        onBack = onBack,
        onGroupClosed = onNavigateToHome,
        onNavigateToManage = onNavigateToManage
    )
}

@Composable
private fun AnimatedContentScope.GroupManageRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val groupNo = backStackEntry.arguments?.getString("groupNo") ?: ""
    val onBack: () -> Unit = remember(navController) {
        { navController.popBackStack() }
    }
    GroupManageScreen(
        groupNo = groupNo,
        onBack = onBack
    )
}
