/*
 * Starts the activity as an edge-to-edge, themed Compose UI and builds the app's navigation layer.
 * AppNavigation owns one SessionManager and registers the static session-invalid, ban and
 * client-version listeners while it is in composition. It turns their callbacks into state that
 * shows blocking dialogs, and each dialog button clears the session and resets the back stack to
 * login. appNavHost and navGraphContent assemble the graph from per-route builders that read
 * back-stack arguments and navigate with Uri-encoded values. A second AppNavigation overload
 * declares a full graph inline using AppRoutes helpers.
 */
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
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import me.welrotix.ui.screens.AddFriendScreen
import me.welrotix.ui.screens.BanAdminScreen
import me.welrotix.ui.screens.BanDetailScreen
import me.welrotix.ui.screens.BlacklistScreen
import me.welrotix.ui.screens.ChatScreen
import me.welrotix.ui.screens.CreateGroupScreen
import me.welrotix.ui.screens.ForgotAccountScreen
import me.welrotix.ui.screens.ForgotCodeScreen
import me.welrotix.ui.screens.ForgotResetScreen
import me.welrotix.ui.screens.ForwardPickerScreen
import me.welrotix.ui.screens.FriendRequestsScreen
import me.welrotix.ui.screens.GroupChatScreen
import me.welrotix.ui.screens.GroupListScreen
import me.welrotix.ui.screens.GroupManageScreen
import me.welrotix.ui.screens.GroupSettingsScreen
import me.welrotix.ui.screens.JoinGroupScreen
import me.welrotix.ui.screens.LoginScreen
import me.welrotix.ui.screens.MainScreen
import me.welrotix.ui.screens.MergedMessageScreen
import me.welrotix.ui.screens.MyQrScreen
import me.welrotix.ui.screens.PrivacyPolicyScreen
import me.welrotix.ui.screens.RegisterCodeScreen
import me.welrotix.ui.screens.RegisterEmailScreen
import me.welrotix.ui.screens.RegisterProfileScreen
import me.welrotix.ui.screens.ReportHandleScreen
import me.welrotix.ui.screens.ReportManageScreen
import me.welrotix.ui.screens.ReportScreen
import me.welrotix.ui.screens.ScanScreen
import me.welrotix.ui.screens.UserAgreementScreen
import me.welrotix.ui.screens.UserProfileScreen
import me.welrotix.ui.screens.WebViewScreen
import me.welrotix.ui.theme.ThemeManager
import me.welrotix.ui.theme.XinYuTheme

/**
 * Single activity hosting all Compose screens. ThemeManager is initialized before setContent reads
 * it.
 */
class MainActivity : ComponentActivity() {
    // 沉浸式系统栏：透明状态栏/导航栏，根据主题动态切换文字颜色
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns on transparent system bars before the window flag below lets content extend under
        // them.
        enableEdgeToEdge()
        // 允许应用绘制到系统栏背后（状态栏 + 导航栏）
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Must run before setContent, because isDarkTheme() is read during the first composition.
        ThemeManager.init(this)
        setContent {
            val isDark = ThemeManager.isDarkTheme()
            // 切换系统栏内容颜色：深色主题 → 浅色图标(白)；浅色主题 → 深色图标(黑)
            SideEffect {
                // SideEffect runs after every successful composition, so both appearance flags are
                // reapplied whenever isDark changes. For example, a dark theme sets both flags to
                // false, giving light icons.
                val controller = WindowInsetsControllerCompat(window, window.decorView)
                controller.isAppearanceLightStatusBars = !isDark
                controller.isAppearanceLightNavigationBars = !isDark
            }
            // The no-argument AppNavigation chooses the start route and owns the NavController.
            XinYuTheme { AppNavigation() }
        }
    }
}

/**
 * Root composable that hosts both the navigation graph and global notices.
 */
@Composable
fun AppNavigation() {
    // The controller survives recomposition and is shared by the graph, the ban and version
    // effects and the dialogs, so all of them act on one back stack.
    val navController = rememberNavController()
    val context = LocalContext.current
    // One SessionManager instance per composition decides the start route, supplies the token for
    // the ban check and clears the session on forced logout. The listener setters below are called
    // on the class, not on this instance.
    val sessionManager = remember { SessionManager(context) }

    // Remembered so the start destination stays fixed for this NavHost. Later logins and logouts
    // move between routes with navigate instead of changing startDestination.
    val startDestination = remember {
        if (sessionManager.isLoggedIn()) "home" else "login"
    }

    // Raised by the session-invalid callback and cleared only by the dialog's re-login button.
    var showKicked by remember { mutableStateOf(false) }
    // Keyed on Unit, so the listener is set once when AppNavigation enters composition. The
    // returned disposer sets it back to null when AppNavigation leaves, so no callback is left
    // writing into this composition's state.
    DisposableEffect(Unit) {
        SessionManager.setSessionInvalidListener { showKicked = true }
        SessionInvalidListenerDisposer()
    }

    // The MutableState objects themselves are kept, not just delegated vars, because
    // AppNavigationBanListener and BanCheckCallback write to them from outside this function. The
    // delegated vars read and write the same state.
    val banKickedState = remember { mutableStateOf(false) }
    var banKicked by banKickedState
    val banBlockedState = remember { mutableStateOf(false) }
    var banBlocked by banBlockedState
    DisposableEffect(Unit) {
        // A kick opens the kicked dialog below. A silent block goes through the LaunchedEffect
        // below and shows no dialog.
        SessionManager.setBanListener(AppNavigationBanListener(banKickedState, banBlockedState))
        BanListenerDisposer()
    }

    // A blocked account is disconnected, logged out and sent back to the login screen
    LaunchedEffect(banBlocked) {
        // The effect reruns whenever banBlocked changes, and a false key does nothing.
        if (banBlocked) {
            // Reset first so that a later block event flips the key back to true and runs this
            // again. The steps after it have no suspension point, so they finish in this run even
            // though the key change cancels the effect.
            banBlocked = false
            WebSocketManager.getInstance().disconnect()
            sessionManager.clearSession()
            // popUpTo(0) with inclusive is the idiom used throughout this file to empty the back
            // stack. Back cannot then return to a signed-in screen.
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Set by the client-version listener. Unlike the ban flags, it stays true until the user picks
    // re-login, which keeps the dialog on screen.
    var versionInvalid by remember { mutableStateOf(false) }
    DisposableEffect(Unit) {
        // Set once per composition and reset to null by ClientVersionListenerDisposer.
        SessionManager.setClientVersionListener { versionInvalid = true }
        ClientVersionListenerDisposer()
    }

    // Disconnects as soon as the flag turns true, before the user answers the dialog. This is why
    // the dialog's re-login button only clears the session and navigates.
    LaunchedEffect(versionInvalid) {
        if (versionInvalid) {
            WebSocketManager.getInstance().disconnect()
        }
    }

    // Check the ban status again whenever the stored token changes
    val banCheckToken = sessionManager.getToken()
    // The token is read on each recomposition of AppNavigation, and the effect restarts only when
    // the value differs. For example, null changing to "abc" after login starts one query, while a
    // recomposition with the same token starts none.
    LaunchedEffect(banCheckToken) {
        // Null or empty tokens skip the query, so a signed-out start sends no request.
        if (!banCheckToken.isNullOrEmpty()) {
            // A banned reply is handled by BanCheckCallback, which records the detail and raises
            // banKicked, opening the kicked dialog below.
            BanApi.banStatus(banCheckToken, BanCheckCallback(banKickedState))
        }
    }

    // Box stacks its children in order, so AppNoticeHost, placed after the Scaffold, is drawn over
    // every screen at the top center.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
            appNavHost(navController, startDestination, sessionManager, context, innerPadding)
        }
        AppNoticeHost(Modifier.align(Alignment.TopCenter))
    }

    // The dialogs sit outside the NavHost, so they cover whichever route is current.
    if (showKicked) {
        // An empty onDismissRequest, together with disabled back-press and outside-click
        // dismissal, leaves the button as the only way out. The button disconnects, clears the
        // session and resets the stack to login.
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

    // Opened either by a ban-listener kick or by a banned reply from the token check. Both paths
    // have already disconnected the WebSocket before this shows.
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

    // Offers re-login or exit. Exit finishes only when the context is an Activity; otherwise as?
    // yields null and nothing happens.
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

/**
 * Hosts the first graph with 300 ms horizontal slides. A forward navigation enters from a full
 * width to the right and pushes the old screen a quarter width to the left. For example, on a 1080
 * px host the new screen starts at x=1080 and the old one ends at x=-270, and pops mirror this.
 */
@Composable
private fun appNavHost(
    navController: NavHostController,
    startRoute: String,
    sessionManager: SessionManager,
    context: Context,
    innerPadding: PaddingValues
) {
    // Remembered on its three inputs, so NavHost receives the same builder instance across
    // recompositions rather than a new lambda each time.
    val graph = remember(navController, sessionManager, context) {
        { navGraphBuilder: NavGraphBuilder -> navGraphContent(navController, sessionManager, context, navGraphBuilder) }
    }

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
    // Registers every route of the first graph on one builder. Content lambdas run with
    // AnimatedContentScope as receiver, which is why this is passed to the destination functions.
    navGraphBuilder.loginDestination(navController)
    // 群聊：群列表、发起群聊、加入群聊、群聊会话
    navGraphBuilder.composable("create_group") { entry -> createGroupDestination(navController, this, entry) }
    navGraphBuilder.composable("group_list") { entry -> groupListDestination(navController, this, entry) }
    navGraphBuilder.composable("join_group") { entry -> joinGroupDestination(navController, this, entry) }
    // groupNo is a required path segment, and name is an optional query value defaulting to "".
    // For example, group_chat/G1 yields name "", and group_chat/G1?name=Team%20A yields "Team A"
    // after Navigation decodes it.
    navGraphBuilder.composable(
        "group_chat/{groupNo}?name={name}",
        arguments = listOf(navArgument("groupNo") { stringArgument(this) }, navArgument("name") { stringArgumentWithEmptyDefault(this) })
    ) { entry -> groupChatDestination(navController, this, entry) }
    // 违规处理：封禁管理、封禁详情、举报与举报处理
    navGraphBuilder.composable("ban_admin") { entry -> BanAdminRoute(navController, entry) }
    navGraphBuilder.composable(BAN_DETAIL_ROUTE) { entry -> BanDetailRoute(navController, entry) }
    navGraphBuilder.composable("report") { entry -> ReportRoute(navController, context, entry) }
    navGraphBuilder.composable("report_manage") { entry -> ReportManageRoute(navController, context, entry) }
    navGraphBuilder.composable("report_handle") { entry -> ReportHandleRoute(navController, context, entry) }
    // 账号：注册、找回密码、协议、网页
    navGraphBuilder.registerEmailDestination(navController)
    navGraphBuilder.registerCodeDestination(navController)
    navGraphBuilder.registerProfileDestination(navController)
    navGraphBuilder.composable(FORGOT_ACCOUNT_ROUTE) { entry -> ForgotAccountDestination(navController, entry) }
    // account is a required path segment. email is an optional query value that
    // ForgotAccountDestination fills with the masked address.
    navGraphBuilder.composable(
        "forgot_code/{account}?email={email}",
        arguments = listOf(navArgument("account") { accountArgument() }, navArgument("email") { emailArgument() })
    ) { entry -> ForgotCodeDestination(navController, entry) }
    // ticket is a required path segment, read back by ForgotResetDestination.
    navGraphBuilder.composable("forgot_reset/{ticket}", arguments = listOf(navArgument("ticket") { ticketArgument() })) { entry ->
        ForgotResetDestination(navController, entry)
    }
    navGraphBuilder.composable(USER_AGREEMENT_ROUTE) { entry -> UserAgreementDestination(navController, entry) }
    navGraphBuilder.composable(PRIVACY_POLICY_ROUTE) { entry -> PrivacyPolicyDestination(navController, entry) }
    // The URL must arrive as one encoded segment. ScanRoute encodes it so that its slashes do not
    // split the route.
    navGraphBuilder.composable("web/{url}", arguments = listOf(navArgument("url", StringNavArgument))) { entry ->
        WebViewRoute(navController, entry)
    }
    // 私聊、转发选择与合并消息
    navGraphBuilder.composable(
        "chat/{peerXinyuId}?nickname={nickname}&avatar={avatar}",
        arguments = listOf(
            navArgument("peerXinyuId") { requiredStringArgument() },
            navArgument("nickname") { optionalStringArgument() },
            navArgument("avatar") { optionalStringArgument() },
        )
    ) { entry -> ChatRoute(navController, entry) }
    // Both forward arguments are path segments, so callers must encode them. For example, content
    // "a/b" of type text is sent as forward/text/a%2Fb.
    navGraphBuilder.composable("forward/{msgType}/{content}", arguments = listOf(navArgument("msgType", StringNavArgument), navArgument("content", StringNavArgument))) { entry -> ForwardPickerRoute(navController, entry) }
    navGraphBuilder.composable("merged/{content}", arguments = listOf(navArgument("content", StringNavArgument))) { entry -> MergedMessageRoute(navController, entry) }
    // 首页、联系人、个人资料与二维码
    navGraphBuilder.composable(HOME_ROUTE) { mainScreenContent(sessionManager, context, navController) }
    navGraphBuilder.composable("add_friend") { addFriendContent(navController) }
    navGraphBuilder.composable("friend_requests") { friendRequestsContent(navController) }
    navGraphBuilder.composable("blacklist") { blacklistContent(navController) }
    navGraphBuilder.composable("my_qr") { entry -> MyQrRoute(navController, entry) }
    navGraphBuilder.composable("scan") { entry -> ScanRoute(navController, entry) }
    navGraphBuilder.composable(
        "user_profile/{xinyuId}",
        arguments = listOf(navArgument("xinyuId") { requiredStringArgument() })
    ) { entry -> UserProfileRoute(navController, entry) }
    // 群设置与群管理
    navGraphBuilder.composable("group_settings/{groupNo}", arguments = listOf(navArgument("groupNo") { groupSettingsArgument(this) })) { entry ->
        GroupSettingsRoute(navController, entry)
    }
    navGraphBuilder.composable("group_manage/{groupNo}", arguments = listOf(navArgument("groupNo") { groupManageArgument(this) })) { entry ->
        GroupManageRoute(navController, entry)
    }
}

/**
 * Route strings shared by builders and navigate calls. LOGIN_ROUTE and HOME_ROUTE equal the
 * literals "login" and "home" used for the start destination and many navigate calls, so changing
 * one without the others leaves routes that do not match.
 */
const val LOGIN_ROUTE = "login"
const val REGISTER_EMAIL_ROUTE = "register_email"
const val REGISTER_CODE_ROUTE = "register_code"
/**
 * Argument names must match the placeholders of the patterns built from them, such as
 * register_code/{email} and register_profile/{ticket}/{email}.
 */
const val REGISTER_CODE_ARG = "email"
const val REGISTER_PROFILE_ROUTE = "register_profile"
const val REGISTER_PROFILE_TICKET_ARG = "ticket"
const val FORGOT_ACCOUNT_ROUTE = "forgot_account"
const val PRIVACY_POLICY_ROUTE = "privacy_policy"
const val BAN_DETAIL_ROUTE = "ban_detail"
const val USER_AGREEMENT_ROUTE = "user_agreement"
const val HOME_ROUTE = "home"

/**
 * Login for the first graph. A successful login replaces the whole stack with home, as does the
 * registration success path.
 */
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
                    // Keeps login under the ban detail page and pops anything above it. Ban
                    // detail's back action then navigates to a new login with the stack cleared.
                    popUpTo(LOGIN_ROUTE) { inclusive = false }
                }
            },
        )
    }
}

// ── groups: list, create, join, group chat routes ──

@Composable
private fun createGroupDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    with(scope) {
        // After creation the chat replaces create_group, so back from the chat skips the form.
        // Number and name are both Uri-encoded, so a name containing spaces, '?' or '&' stays
        // inside the name query value.
        CreateGroupScreen(
            onBack = { controller.popBackStack() },
            onGroupCreated = { groupNo, groupName, _ ->
                controller.navigate("group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(groupName)}") { popUpTo("create_group") { inclusive = true } }
            }
        )
    }
}

@Composable
private fun groupListDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    with(scope) {
        // Opening a group leaves the list on the stack, so back from the chat returns here. The
        // third callback argument is ignored.
        GroupListScreen(
            onBack = { controller.popBackStack() },
            onOpenGroup = { groupNo, groupName, _ ->
                controller.navigate("group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(groupName)}")
            },
            onCreateGroup = { controller.navigate("create_group") },
            onJoinGroup = { controller.navigate("join_group") }
        )
    }
}

@Composable
private fun joinGroupDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    with(scope) {
        // A joined group's chat replaces join_group, the same way creation replaces create_group.
        JoinGroupScreen(
            onBack = { controller.popBackStack() },
            onJoined = { groupNo, groupName, _ ->
                controller.navigate("group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(groupName)}") { popUpTo("join_group") { inclusive = true } }
            }
        )
    }
}

/**
 * Types the required groupNo path argument as a string.
 */
private fun stringArgument(argument: NavArgumentBuilder) {
    argument.type = NavType.StringType
}

/**
 * Name query argument: a string that is "" when the query omits it.
 */
private fun stringArgumentWithEmptyDefault(argument: NavArgumentBuilder) {
    argument.type = NavType.StringType
    argument.defaultValue = ""
}

@Composable
private fun groupChatDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    with(scope) {
        // Values arrive already decoded. If the bundle or key is missing they fall back to "", and
        // thanks to the route default an omitted name is also "".
        val groupNo = backStackEntry.arguments?.getString("groupNo") ?: ""
        val groupName = backStackEntry.arguments?.getString("name") ?: ""
        // Every outgoing navigation goes through the extension helpers below, which encode their
        // arguments.
        GroupChatScreen(
            groupNo = groupNo,
            groupName = groupName,
            onBack = { popBackStackFromGroupChat(controller) },
            onOpenPeerProfile = { xinyuId -> controller.navigateUserProfile(xinyuId) },
            onNavigateToReport = { controller.navigateReport() },
            onForward = { type, content -> controller.navigateForward(type, content) },
            onOpenMerged = { content -> controller.navigateMerged(content) },
            onOpenSettings = { controller.navigateGroupSettings(groupNo) }
        )
    }
}

private fun popBackStackFromGroupChat(controller: NavHostController) {
    controller.popBackStack()
}

/**
 * Uri.encode leaves letters, digits and _-!.~'()* intact and escapes everything else, so '/'
 * becomes %2F and a space %20. This keeps a value inside one path segment or query value, and
 * Navigation decodes it before the destination reads it.
 */
private fun encodeRouteArg(value: String): String {
    return Uri.encode(value)
}

/**
 * Builds group_settings/{groupNo} with the number as its only segment.
 */
private fun NavHostController.navigateGroupSettings(groupNo: String) {
    navigate("group_settings/${encodeRouteArg(groupNo)}")
}

private fun NavHostController.navigateUserProfile(xinyuId: String) {
    navigate("user_profile/${encodeRouteArg(xinyuId)}")
}

/**
 * Message type first, then content, matching forward/{msgType}/{content}.
 */
private fun NavHostController.navigateForward(msgType: String, content: String) {
    navigate("forward/${encodeRouteArg(msgType)}/${encodeRouteArg(content)}")
}

private fun NavHostController.navigateMerged(content: String) {
    navigate("merged/${encodeRouteArg(content)}")
}

private fun NavHostController.navigateReport() {
    navigate("report")
}

// ── moderation routes ──

@Composable
private fun AnimatedContentScope.BanAdminRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Remembered per controller so BanAdminScreen receives the same callback across
    // recompositions.
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    BanAdminScreen(onBack = onBack)
}

@Composable
private fun AnimatedContentScope.BanDetailRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    // Back from ban detail does not pop to the login below it. Instead it navigates to a new login
    // and empties the stack.
    val onGoToLogin = remember(navController) {
        {
            // Clear the whole back stack so login becomes the only destination
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }
    BanDetailScreen(onBack = onGoToLogin)
}

@Composable
private fun AnimatedContentScope.ReportRoute(
    navController: NavHostController,
    context: Context,
    backStackEntry: NavBackStackEntry
) {
    // Each report route builds its own SessionManager from the context. The token is read on every
    // recomposition, and a missing token becomes "", so the screen always gets a non-null String.
    val sessionManager = remember { SessionManager(context) }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val token = sessionManager.getToken()
    ReportScreen(
        onBack = onBack,
        token = token ?: ""
    )
}

@Composable
private fun AnimatedContentScope.ReportManageRoute(
    navController: NavHostController,
    context: Context,
    backStackEntry: NavBackStackEntry
) {
    val sessionManager = remember { SessionManager(context) }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val token = sessionManager.getToken() ?: ""
    // Opens report_handle without route arguments.
    val onNavigateToReportHandle = remember(navController) {
        { navController.navigate("report_handle") }
    }
    ReportManageScreen(
        onBack = onBack,
        token = token,
        onOpenHandle = onNavigateToReportHandle
    )
}

@Composable
private fun AnimatedContentScope.ReportHandleRoute(
    navController: NavHostController,
    context: Context,
    backStackEntry: NavBackStackEntry
) {
    val sessionManager = remember { SessionManager(context) }
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    val token = sessionManager.getToken()
    ReportHandleScreen(
        onBack = onBack,
        token = token ?: ""
    )
}

// ── 账号（注册、找回密码、协议、网页） routes ──

private fun NavGraphBuilder.registerEmailDestination(navController: NavHostController) {
    // The entered address becomes the single path segment of register_code, encoded so that '@' is
    // sent as %40.
    composable(
        route = REGISTER_EMAIL_ROUTE,
    ) {
        RegisterEmailScreen(
            onNavigateToCode = { email ->
                navController.navigate("$REGISTER_CODE_ROUTE/${Uri.encode(email)}")
            },
            onNavigateToAgreement = { navController.navigate(USER_AGREEMENT_ROUTE) },
            onNavigateToPrivacy = { navController.navigate(PRIVACY_POLICY_ROUTE) },
            onBack = { navController.popBackStack() },
        )
    }
}

private fun NavGraphBuilder.registerCodeDestination(navController: NavHostController) {
    // The email comes back decoded, and orEmpty turns a missing value into "" for the screen.
    composable(
        route = "$REGISTER_CODE_ROUTE/{$REGISTER_CODE_ARG}",
        arguments = listOf(navArgument(REGISTER_CODE_ARG) { type = NavType.StringType }),
    ) { backStackEntry ->
        val email = backStackEntry.arguments?.getString(REGISTER_CODE_ARG).orEmpty()
        // The profile route takes ticket and then mail, each encoded, as two path segments.
        RegisterCodeScreen(
            email = email,
            onNavigateToProfile = { ticket: String, mail: String ->
                navController.navigate(
                    "$REGISTER_PROFILE_ROUTE/${Uri.encode(ticket)}/${Uri.encode(mail)}"
                )
            },
        )
    }
}

private fun NavGraphBuilder.registerProfileDestination(navController: NavHostController) {
    // Both segments must be present for the route to match, although only the ticket is passed to
    // the screen. A successful registration replaces the whole stack with home.
    composable(
        route = "$REGISTER_PROFILE_ROUTE/{$REGISTER_PROFILE_TICKET_ARG}/{email}",
        arguments = listOf(
            navArgument(REGISTER_PROFILE_TICKET_ARG) { type = NavType.StringType },
            navArgument("email") { type = NavType.StringType },
        ),
    ) { backStackEntry ->
        val ticket = backStackEntry.arguments?.getString(REGISTER_PROFILE_TICKET_ARG).orEmpty()
        RegisterProfileScreen(
            ticket = ticket,
            onRegisterSuccess = {
                navController.navigate(HOME_ROUTE) {
                    popUpTo(0) { inclusive = true }
                }
            },
        )
    }
}

@Composable
private fun ForgotAccountDestination(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // Sends account as a path segment and the masked email as the query value. For example,
    // account alice with a**@x.com gives forgot_code/alice?email=a**%40x.com, because Uri.encode
    // leaves '*' intact.
    val onCodeSent = remember(controller) {
        { account: String, maskedEmail: String ->
            controller.navigate("forgot_code/${Uri.encode(account)}?email=${Uri.encode(maskedEmail)}")
        }
    }
    ForgotAccountScreen(onNavigateToCode = onCodeSent)
}

/**
 * Required account path argument typed as string.
 */
private fun NavArgumentBuilder.accountArgument() {
    type = NavType.StringType
}

/**
 * Optional masked email that is "" when absent.
 */
private fun NavArgumentBuilder.emailArgument() {
    type = NavType.StringType
    defaultValue = ""
}

@Composable
private fun ForgotCodeDestination(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // Both values arrive decoded, and orEmpty covers a missing bundle.
    val account = entry.arguments?.getString("account").orEmpty()
    val email = entry.arguments?.getString("email").orEmpty()
    val onResetGranted = remember(controller) {
        { resetTicket: String ->
            controller.navigate("forgot_reset/${Uri.encode(resetTicket)}")
        }
    }
    ForgotCodeScreen(
        account = account,
        maskedEmail = email,
        onNavigateToReset = onResetGranted
    )
}

private fun NavArgumentBuilder.ticketArgument() {
    type = NavType.StringType
}

@Composable
private fun ForgotResetDestination(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // A successful reset discards the reset flow and any older entries, leaving login alone on the
    // stack.
    val resetTicket = entry.arguments?.getString("ticket").orEmpty()
    val onResetSuccess = remember(controller) {
        {
            controller.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }
    ForgotResetScreen(
        ticket = resetTicket,
        onResetSuccess = onResetSuccess
    )
}

@Composable
private fun UserAgreementDestination(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // Agreement and privacy pages pop back to whichever screen opened them, login or
    // register_email.
    val onBack: () -> Unit = remember(controller) {
        { controller.popBackStack() }
    }
    UserAgreementScreen(onBack = onBack)
}

@Composable
private fun PrivacyPolicyDestination(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val onBack: () -> Unit = remember(controller) {
        { controller.popBackStack() }
    }
    PrivacyPolicyScreen(onBack = onBack)
}

/** 路由参数按字符串类型解析。 */
private val StringNavArgument: NavArgumentBuilder.() -> Unit = { type = NavType.StringType }

/**
 * Passes the decoded URL, or "" if absent, with popBackStack as the back action.
 */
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
            popUpTo(0) { inclusive = true }
        }
    }) { Text(label, color = Color.Red) }
}

/** 跳转官方网站，使用外部浏览器。 */
@Composable
private fun OpenWebsiteButton(context: android.content.Context) {
    val siteUrl = "https://www.app.example/"
    TextButton(onClick = {
        val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(siteUrl)).apply {
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
    }) { Text("官网") }
}

// ── chat routes ──

// Optional string route argument, empty when absent.
private fun NavArgumentBuilder.optionalStringArgument() {
    // The default lets callers leave out the query parameter.
    type = NavType.StringType
    defaultValue = ""
}

// Required string route argument.
private fun NavArgumentBuilder.requiredStringArgument() {
    // Having no default means the value must be supplied in the route.
    type = NavType.StringType
}

// Chat — peer arguments fall back to empty strings when absent.
@Composable
private fun AnimatedContentScope.ChatRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    // Values arrive already decoded, and a missing one becomes "".
    val peerXinyuId  = backStackEntry.arguments?.getString("peerXinyuId")  ?: ""
    val nickname     = backStackEntry.arguments?.getString("nickname")     ?: ""
    val avatar       = backStackEntry.arguments?.getString("avatar")       ?: ""
    // Chat opens profile, forward picker, merged view and report. The dynamic parts are encoded,
    // so a JSON blob or text containing '/', '?' or '&' stays one argument.
    ChatScreen(
        peerXinyuId   = peerXinyuId,
        peerNickname  = nickname,
        peerAvatarUrl = avatar,
        onBack        = { controller.popBackStack() },
        onAvatarClick = { peerId ->
            controller.navigate("user_profile/${Uri.encode(peerId)}")
        },
        onForward     = { msgType, content ->
            controller.navigate("forward/${Uri.encode(msgType)}/${Uri.encode(content)}")
        },
        onOpenMerged  = { json ->
            controller.navigate("merged/${Uri.encode(json)}")
        },
        onNavigateToReport = {
            controller.navigate("report")
        }
    )
}


@Composable
private fun ForwardPickerRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // A missing message type falls back to "text" and a missing content to "".
    val msgType = backStackEntry.arguments?.getString("msgType") ?: "text"
    val content = backStackEntry.arguments?.getString("content") ?: ""
    ForwardPickerScreen(msgType, content) { navController.popBackStack() }
}

@Composable
private fun MergedMessageRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // The merged view can forward an item using the same forward/{msgType}/{content} pattern as
    // chat.
    val content = backStackEntry.arguments?.getString("content") ?: ""
    MergedMessageScreen(
        content,
        { navController.popBackStack() },
        { msgType, forwardContent ->
            navController.navigate("forward/" + Uri.encode(msgType) + "/" + Uri.encode(forwardContent))
        },
    )
}

private val NoOpAction = {}

// ── 首页、联系人、个人资料与二维码 routes ──

@Composable
private fun mainScreenContent(
    manager: SessionManager,
    ctx: Context,
    navController: NavHostController
) {
    // Read on each recomposition of home and used as the effect key below.
    val token = manager.getToken()

    // Keyed on the token, so the WebSocket connection and push report run when home is first shown
    // and again whenever the token value changes. registerPush itself skips null or empty tokens.
    LaunchedEffect(token) {
        registerPush(token, ctx)
    }

    // Chat arguments are escaped individually. For example, nickname "A&B" becomes A%26B, so the
    // '&' does not end the nickname value early.
    MainScreen(
        onNavigateToChat = { peerId, peerNick, peerAvatar ->
            navController.navigate("chat/${Uri.encode(peerId)}?nickname=${Uri.encode(peerNick)}&avatar=${Uri.encode(peerAvatar)}")
        },
        onNavigateToAddFriend = { navController.navigate("add_friend") },
        onNavigateToFriendRequests = { navController.navigate("friend_requests") },
        onNavigateToBlacklist = { navController.navigate("blacklist") },
        onNavigateToMyQr = { navController.navigate("my_qr") },
        onNavigateToScan = { navController.navigate("scan") },
        onNavigateToGroupList = { navController.navigate("group_list") },
        onNavigateToGroupChat = { groupNo, groupName, _ ->
            navController.navigate("group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(groupName)}")
        },
        onNavigateToCreateGroup = { navController.navigate("create_group") },
        onNavigateToBanAdmin = { navController.navigate("ban_admin") },
        onNavigateToReportManage = { navController.navigate("report_manage") },
        onLogout = {
            WebSocketManager.getInstance().disconnect()
            manager.clearSession()
            navController.navigate("login") {
                // Logout repeats the forced-logout sequence: disconnect, clear the session, then
                // empty the stack into login.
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

private fun navArgStr(b: NavArgumentBuilder) {
    b.type = NavType.StringType
}

// Scan — routes to the scanned user, group or web page, dropping the scan screen from the back stack.
@Composable
private fun AnimatedContentScope.ScanRoute(controller: NavHostController, backStackEntry: NavBackStackEntry) {
    // Each scan result replaces the scan screen with its target, so back from the target returns
    // to the screen that opened the scanner.
    ScanScreen(
        onBack = { controller.popBackStack() },
        onScanGroup = { groupId, name, _ ->
            controller.navigate("group_chat/${Uri.encode(groupId)}?name=${Uri.encode(name)}") {
                popUpTo("scan") { inclusive = true }
            }
        },
        onScanUser = { xinyuId ->
            controller.navigate("user_profile/${Uri.encode(xinyuId)}") {
                popUpTo("scan") { inclusive = true }
            }
        },
        onScanUrl = { url ->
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
    // Profile id from the required path segment, or "" if the bundle is missing.
    val xinyuId = backStackEntry.arguments?.getString("xinyuId") ?: ""
    UserProfileScreen(
        xinyuId = xinyuId,
        onBack = { popBackFromUserProfile(controller) },
        onNavigateToChat = { peerXinyuId, peerNickname, peerAvatarUrl -> navigateToPeerChat(controller, peerXinyuId, peerNickname, peerAvatarUrl) },
        onNavigateToReport = { navigateToReport(controller) }
    )
}

/**
 * The id is a path segment, and nickname and avatar are escaped query values. The profile stays
 * under the chat.
 */
private fun navigateToPeerChat(controller: NavHostController, peerXinyuId: String, peerNickname: String, peerAvatarUrl: String) {
    controller.navigate("chat/${Uri.encode(peerXinyuId)}?nickname=${Uri.encode(peerNickname)}&avatar=${Uri.encode(peerAvatarUrl)}")
}

private fun navigateToReport(controller: NavHostController) {
    controller.navigate("report")
}

private fun popBackFromUserProfile(controller: NavHostController) {
    controller.popBackStack()
}

// ── group settings routes ──

private fun groupSettingsArgument(
    navArgument: NavArgumentBuilder
) {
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
    // groupNo is read at composition for display, while the manage callback rereads the entry's
    // argument when it is clicked.
    val groupNo = backStackEntry.arguments?.getString("groupNo") ?: ""
    val onBack: () -> Unit = remember(navController) {
        { navController.popBackStack() }
    }
    // Closing a group pops back to home, dropping settings and the chat beneath it. If home is not
    // on the stack, popBackStack returns false and pops nothing.
    val onNavigateToHome: () -> Unit = remember(navController) {
        { navController.popBackStack("home", inclusive = false) }
    }
    // Keyed on the entry as well, so a different settings entry gets a callback that reads its own
    // arguments.
    val onNavigateToManage = remember(navController, backStackEntry) {
        {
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
    // Reads the group number from the required segment, "" if the bundle is missing.
    val groupNo = backStackEntry.arguments?.getString("groupNo") ?: ""
    val onBack: () -> Unit = remember(navController) {
        { navController.popBackStack() }
    }
    GroupManageScreen(
        groupNo = groupNo,
        onBack = onBack
    )
}

// ── AppNavigation(modifier, manager, toggleTheme): the full graph in one builder ──

@Composable
fun AppNavigation(
    modifier: Modifier = Modifier,
    manager: SessionManager,
    toggleTheme: () -> Unit
) {
    // An inline graph with its own NavController, whose routes are built through AppRoutes
    // helpers.
    val navController = rememberNavController()
    // Not remembered, so it is recomputed from isLoggedIn on every recomposition of this overload.
    val startDestination = if (manager.isLoggedIn()) "home" else "login"

    // 200 ms slides combined with fades. For example, on a 1080 px host a pushed screen starts at
    // x=360 and the old one slides to -270, and pops reverse these directions.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = modifier.background(Color.White),
        enterTransition = {
            slideInHorizontally(initialOffsetX = { it / 3 }, animationSpec = tween(200)) +
            fadeIn(animationSpec = tween(200))
        },
        exitTransition = {
            slideOutHorizontally(targetOffsetX = { -it / 4 }, animationSpec = tween(200)) +
            fadeOut(animationSpec = tween(200))
        },
        popEnterTransition = {
            slideInHorizontally(initialOffsetX = { -it / 4 }, animationSpec = tween(200)) +
            fadeIn(animationSpec = tween(200))
        },
        popExitTransition = {
            slideOutHorizontally(targetOffsetX = { it / 3 }, animationSpec = tween(200)) +
            fadeOut(animationSpec = tween(200))
        }
    ) {
        // Login success pops login inclusively, so back from home does not return to it.
        composable("login") {
            LoginScreen(
                onLoginSuccess = {
                    navController.navigate(AppRoutes.HOME) {
                        popUpTo(AppRoutes.LOGIN) { inclusive = true }
                    }
                },
                onNavigateToRegister = { navController.navigate(AppRoutes.REGISTER_EMAIL) },
                onNavigateToForgot = { navController.navigate(AppRoutes.FORGOT_ACCOUNT) },
                onNavigateToAgreement = { navController.navigate(AppRoutes.USER_AGREEMENT) },
                onNavigateToPrivacy = { navController.navigate(AppRoutes.PRIVACY_POLICY) },
                onNavigateToBanDetail = { navController.navigate("ban_detail") }
            )
        }

        composable("register_email") {
            RegisterEmailScreen(
                onBack = { navController.popBackStack() },
                onNavigateToCode = { email -> navController.navigate(AppRoutes.registerCode(email)) },
                onNavigateToAgreement = { navController.navigate(AppRoutes.USER_AGREEMENT) },
                onNavigateToPrivacy = { navController.navigate(AppRoutes.PRIVACY_POLICY) }
            )
        }

        // These arguments declare only a default of "", and Navigation infers the string type from
        // that default value.
        composable(
            "register_code/{email}",
            arguments = listOf(navArgument("email") { defaultValue = "" })
        ) { backStackEntry ->
            RegisterCodeScreen(
                email = backStackEntry.arguments?.getString("email") ?: "",
                onNavigateToProfile = { ticket, email ->
                    navController.navigate(AppRoutes.registerProfile(ticket, email))
                }
            )
        }

        composable(
            "register_profile/{ticket}/{email}",
            arguments = listOf(
                navArgument("ticket") { defaultValue = "" },
                navArgument("email") { defaultValue = "" }
            )
        ) { backStackEntry ->
            RegisterProfileScreen(
                ticket = backStackEntry.arguments?.getString("ticket") ?: "",
                onRegisterSuccess = {
                    navController.navigate(AppRoutes.HOME) {
                        // Popping up to login inclusively removes login and the registration pages
                        // above it, when login is on the stack, before home is shown.
                        popUpTo(AppRoutes.LOGIN) { inclusive = true }
                    }
                }
            )
        }

        composable("forgot_account") {
            ForgotAccountScreen(
                onNavigateToCode = { account, email ->
                    navController.navigate(AppRoutes.forgotCode(account, email))
                }
            )
        }

        composable(
            "forgot_code/{account}?email={email}",
            arguments = listOf(
                navArgument("account") { defaultValue = "" },
                navArgument("email") { defaultValue = "" }
            )
        ) { backStackEntry ->
            ForgotCodeScreen(
                account = backStackEntry.arguments?.getString("account") ?: "",
                maskedEmail = backStackEntry.arguments?.getString("email") ?: "",
                onNavigateToReset = { ticket -> navController.navigate(AppRoutes.forgotReset(ticket)) }
            )
        }

        composable(
            "forgot_reset/{ticket}",
            arguments = listOf(navArgument("ticket") { defaultValue = "" })
        ) { backStackEntry ->
            ForgotResetScreen(
                ticket = backStackEntry.arguments?.getString("ticket") ?: "",
                onResetSuccess = {
                    navController.navigate(AppRoutes.LOGIN) {
                        // A new login replaces the old one together with the forgot-password pages
                        // above it.
                        popUpTo(AppRoutes.LOGIN) { inclusive = true }
                    }
                }
            )
        }

        // Agreement and privacy open as web pages under AppRoutes.BASE_URL rather than as
        // dedicated screens.
        composable("user_agreement") {
            WebViewScreen(
                url = "${AppRoutes.BASE_URL}/user_agreement.html",
                title = "用户协议",
                onBack = { navController.popBackStack() }
            )
        }

        composable("privacy_policy") {
            WebViewScreen(
                url = "${AppRoutes.BASE_URL}/privacy_policy.html",
                title = "隐私政策",
                onBack = { navController.popBackStack() }
            )
        }

        // Home wires the same kinds of callbacks as in the first graph, with routes built by
        // AppRoutes.
        composable("home") {
            MainScreen(
                onNavigateToChat = { xinyuId, nickname, avatar ->
                    navController.navigate(AppRoutes.chat(xinyuId, nickname, avatar))
                },
                onNavigateToAddFriend = { navController.navigate(AppRoutes.ADD_FRIEND) },
                onNavigateToFriendRequests = { navController.navigate(AppRoutes.FRIEND_REQUESTS) },
                onNavigateToBlacklist = { navController.navigate(AppRoutes.BLACKLIST) },
                onLogout = {
                    WebSocketManager.getInstance().disconnect()
                    manager.clearSession()
                    navController.navigate(AppRoutes.LOGIN) {
                        // Logout pops home and everything above it, then shows login.
                        popUpTo(AppRoutes.HOME) { inclusive = true }
                    }
                },
                onNavigateToCreateGroup = { navController.navigate(AppRoutes.CREATE_GROUP) },
                onNavigateToGroupList = { navController.navigate(AppRoutes.GROUP_LIST) },
                onNavigateToGroupChat = { groupNo, groupName, _ -> navController.navigate(AppRoutes.groupChat(groupNo, groupName)) },
                onNavigateToMyQr = { navController.navigate(AppRoutes.MY_QR) },
                onNavigateToScan = { navController.navigate(AppRoutes.SCAN) },
                onNavigateToBanAdmin = { navController.navigate("ban_admin") },
                onNavigateToReportManage = { navController.navigate("report_manage") }
            )
        }

        composable("add_friend") {
            AddFriendScreen(onBack = { navController.popBackStack() })
        }

        composable("friend_requests") {
            FriendRequestsScreen(onBack = { navController.popBackStack() })
        }

        composable("blacklist") {
            BlacklistScreen(
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            "chat/{peerXinyuId}?nickname={nickname}&avatar={avatar}",
            arguments = listOf(
                navArgument("peerXinyuId") { defaultValue = "" },
                navArgument("nickname") { defaultValue = "" },
                navArgument("avatar") { defaultValue = "" }
            )
        ) { backStackEntry ->
            ChatScreen(
                peerXinyuId = backStackEntry.arguments?.getString("peerXinyuId") ?: "",
                peerNickname = backStackEntry.arguments?.getString("nickname") ?: "",
                peerAvatarUrl = backStackEntry.arguments?.getString("avatar") ?: "",
                onBack = { navController.popBackStack() },
                onAvatarClick = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId))
                },
                onForward = { type, content ->
                    navController.navigate(AppRoutes.forward(content, type))
                },
                onOpenMerged = { data ->
                    navController.navigate(AppRoutes.merged(data))
                }
            )
        }

        composable("my_qr") {
            MyQrScreen(onBack = { navController.popBackStack() })
        }

        composable("scan") {
            ScanScreen(
                onBack = { navController.popBackStack() },
                onScanGroup = { groupNo, name, _ -> navController.navigate(AppRoutes.groupChat(groupNo, name)) },
                onScanUrl = { url -> navController.navigate(AppRoutes.web(url)) },
                onScanUser = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId)) {
                        // A scanned user opens directly on top of home, dropping the scan screen
                        // and anything in between. Group and URL results keep scan on the stack.
                        popUpTo(AppRoutes.HOME)
                    }
                }
            )
        }

        composable(
            "user_profile/{xinyuId}",
            arguments = listOf(navArgument("xinyuId") { defaultValue = "" })
        ) { backStackEntry ->
            UserProfileScreen(
                xinyuId = backStackEntry.arguments?.getString("xinyuId") ?: "",
                onBack = { navController.popBackStack() },
                onNavigateToChat = { peerId, peerNickname, peerAvatar ->
                    navController.navigate(AppRoutes.chat(peerId, peerNickname, peerAvatar)) {
                        // A chat opened from a profile also sits directly on home.
                        popUpTo(AppRoutes.HOME)
                    }
                },
                onNavigateToReport = { navController.navigate("report") }
            )
        }

        composable("create_group") {
            CreateGroupScreen(onBack = { navController.popBackStack() })
        }

        composable("group_list") {
            GroupListScreen(
                onBack = { navController.popBackStack() },
                onCreateGroup = { navController.navigate(AppRoutes.CREATE_GROUP) },
                onJoinGroup = { navController.navigate(AppRoutes.JOIN_GROUP) },
                onOpenGroup = { groupNo, groupName, _ ->
                    navController.navigate(AppRoutes.groupChat(groupNo, groupName)) {
                        // A chat opened from the list sits on home, so back from it skips the
                        // list.
                        popUpTo(AppRoutes.HOME)
                    }
                }
            )
        }

        composable("join_group") {
            JoinGroupScreen(
                onBack = { navController.popBackStack() },
                onJoined = { groupNo, groupName, _ -> navController.navigate(AppRoutes.groupChat(groupNo, groupName)) }
            )
        }

        composable(
            "group_chat/{groupNo}?name={name}",
            arguments = listOf(
                navArgument("groupNo") { defaultValue = "" },
                navArgument("name") { defaultValue = "" }
            )
        ) { backStackEntry ->
            GroupChatScreen(
                groupNo = backStackEntry.arguments?.getString("groupNo") ?: "",
                groupName = backStackEntry.arguments?.getString("name") ?: "",
                onBack = { navController.popBackStack() },
                onNavigateToSettings = { groupNo ->
                    navController.navigate(AppRoutes.groupSettings(groupNo))
                },
                onNavigateToForward = { content, type ->
                    navController.navigate(AppRoutes.forward(content, type))
                },
                onNavigateToMerged = { data ->
                    navController.navigate(AppRoutes.merged(data))
                }
            )
        }

        composable(
            "group_settings/{groupNo}",
            arguments = listOf(navArgument("groupNo") { defaultValue = "" })
        ) { backStackEntry ->
            GroupSettingsScreen(
                groupNo = backStackEntry.arguments?.getString("groupNo") ?: "",
                onBack = { navController.popBackStack() },
                onNavigateToManage = {
                    navController.navigate(AppRoutes.groupManage(backStackEntry.arguments?.getString("groupNo") ?: ""))
                },
                onGroupClosed = {
                    navController.navigate(AppRoutes.HOME) {
                        // Closing the group replaces home with a new home instance and drops
                        // everything above it.
                        popUpTo(AppRoutes.HOME) { inclusive = true }
                    }
                }
            )
        }

        composable(
            "group_manage/{groupNo}",
            arguments = listOf(navArgument("groupNo") { defaultValue = "" })
        ) { backStackEntry ->
            GroupManageScreen(
                groupNo = backStackEntry.arguments?.getString("groupNo") ?: "",
                onBack = { navController.popBackStack() }
            )
        }

        composable("ban_admin") {
            BanAdminScreen(
                onBack = { navController.popBackStack() }
            )
        }

        composable("ban_detail") {
            BanDetailScreen(
                onBack = { navController.popBackStack() }
            )
        }

        // The report routes read the token from the passed-in manager at composition, using ""
        // when it is absent.
        composable("report") {
            ReportScreen(onBack = { navController.popBackStack() }, token = manager.getToken() ?: "")
        }

        composable("report_manage") {
            ReportManageScreen(
                onBack = { navController.popBackStack() },
                token = manager.getToken() ?: "",
                onOpenHandle = {
                    navController.navigate(AppRoutes.REPORT_HANDLE)
                }
            )
        }

        composable("report_handle") {
            ReportHandleScreen(
                onBack = { navController.popBackStack() },
                token = manager.getToken() ?: ""
            )
        }

        composable(
            "web/{url}",
            arguments = listOf(navArgument("url") { defaultValue = "" })
        ) { backStackEntry ->
            val urlRaw = backStackEntry.arguments?.getString("url") ?: ""
            // URLDecoder.decode maps '+' to a space and throws IllegalArgumentException on a
            // malformed % sequence.
            val decodedUrl = java.net.URLDecoder.decode(urlRaw, "UTF-8")

            WebViewScreen(
                url = decodedUrl,
                title = "网页",
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            "forward/{msgType}/{content}",
            arguments = listOf(
                navArgument("msgType") { defaultValue = "" },
                navArgument("content") { defaultValue = "" }
            )
        ) { backStackEntry ->
            ForwardPickerScreen(
                msgType = backStackEntry.arguments?.getString("msgType") ?: "",
                content = backStackEntry.arguments?.getString("content") ?: "",
                onBack = { navController.popBackStack() }
            )
        }

        composable(
            "merged/{content}",
            arguments = listOf(navArgument("content") { defaultValue = "" })
        ) { backStackEntry ->
            val contentRaw = backStackEntry.arguments?.getString("content") ?: ""
            // Same URLDecoder step as the web route, with the same '+' and malformed-escape
            // behavior.
            val decodedContent = java.net.URLDecoder.decode(contentRaw, "UTF-8")
            MergedMessageScreen(
                content = decodedContent,
                onBack = { navController.popBackStack() },
                onForward = { type, data ->
                    navController.navigate(AppRoutes.forward(data, type))
                }
            )
        }
    }
}
