package me.welrotix

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import me.welrotix.business.SessionManager

@Composable
fun AppNavigation(
    modifier: Modifier = Modifier,
    manager: SessionManager,
    toggleTheme: () -> Unit
) {
    // The controller is remembered, so the back stack survives recomposition of this function.
    val navController = rememberNavController()
    // The login check is synchronous because NavHost needs its start route during this first
    // composition. Later changes to login state are handled by the explicit navigations below, not
    // by this value.
    val startDestination = if (manager.isLoggedInSync()) "home" else "login"

    // A forward navigation slides the new screen in from a third of the width while the old one
    // moves a quarter to the left, and pop reverses this. On a 1080px width, entry starts at 360px
    // and exit ends at -270px, each over 200ms.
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
        // Route literals here must equal the AppRoutes values used in navigate and popUpTo. A
        // mismatch makes popUpTo match nothing, and the back stack is then left unchanged.
        composable("login") {
            LoginScreen(
                onLoginSuccess = {
                    navController.navigate(AppRoutes.HOME) {
                        // Login is removed once home is pushed, so back from home exits instead of
                        // reopening login.
                        popUpTo(AppRoutes.LOGIN) { inclusive = true }
                    }
                },
                onNavigateToRegister = { navController.navigate(AppRoutes.REGISTER_EMAIL) },
                onNavigateToForgot = { navController.navigate(AppRoutes.FORGOT_ACCOUNT) },
                onNavigateToUserAgreement = { navController.navigate(AppRoutes.UserAgreement) },
                onNavigateToPrivacyPolicy = { navController.navigate(AppRoutes.PrivacyPolicy) }
            )
        }

        composable("register_email") {
            RegisterEmailScreen(
                onBack = { navController.popBackStack() },
                onSent = { email -> navController.navigate(AppRoutes.registerCode(email)) },
                onNavigateToUserAgreement = { navController.navigate(AppRoutes.UserAgreement) },
                onNavigateToPrivacyPolicy = { navController.navigate(AppRoutes.PrivacyPolicy) }
            )
        }

        // The "?: """ guards against a null arguments Bundle. The declared default covers a
        // missing value.
        composable(
            "register_code/{email}",
            arguments = listOf(navArgument("email") { defaultValue = "" })
        ) { backStackEntry ->
            RegisterCodeScreen(
                email = backStackEntry.arguments?.getString("email") ?: "",
                onBack = { navController.popBackStack() },
                onVerified = { email, ticket ->
                    navController.navigate(AppRoutes.registerProfile(ticket, email))
                }
            )
        }

        // onVerified yields email then ticket, while this route and registerProfile put the ticket
        // first.
        composable(
            "register_profile/{ticket}/{email}",
            arguments = listOf(
                navArgument("ticket") { defaultValue = "" },
                navArgument("email") { defaultValue = "" }
            )
        ) { backStackEntry ->
            RegisterProfileScreen(
                ticket = backStackEntry.arguments?.getString("ticket") ?: "",
                email = backStackEntry.arguments?.getString("email") ?: "",
                onBack = { navController.popBackStack() },
                onRegisterSuccess = {
                    navController.navigate(AppRoutes.HOME) {
                        // Registration is only reachable from login. Popping up to LOGIN inclusive
                        // removes login and all three registration steps together, so back from
                        // home leaves the app.
                        popUpTo(AppRoutes.LOGIN) { inclusive = true }
                    }
                }
            )
        }

        composable("forgot_account") {
            ForgotAccountScreen(
                onBack = { navController.popBackStack() },
                onSent = { account, email ->
                    navController.navigate(AppRoutes.forgotCode(account, email))
                }
            )
        }

        // The account is a required path segment, and email is an optional query argument. When
        // email is left out it arrives as "".
        composable(
            "forgot_code/{account}?email={email}",
            arguments = listOf(
                navArgument("account") { defaultValue = "" },
                navArgument("email") { defaultValue = "" }
            )
        ) { backStackEntry ->
            ForgotCodeScreen(
                account = backStackEntry.arguments?.getString("account") ?: "",
                verifyEmail = backStackEntry.arguments?.getString("email") ?: "",
                onBack = { navController.popBackStack() },
                onVerified = { ticket -> navController.navigate(AppRoutes.forgotReset(ticket)) }
            )
        }

        composable(
            "forgot_reset/{ticket}",
            arguments = listOf(navArgument("ticket") { defaultValue = "" })
        ) { backStackEntry ->
            ForgotResetScreen(
                ticket = backStackEntry.arguments?.getString("ticket") ?: "",
                onBack = { navController.popBackStack() },
                onReset = {
                    navController.navigate(AppRoutes.LOGIN) {
                        // The old login entry and the whole forgot flow are removed. The login
                        // navigated to here is then the only entry on the stack.
                        popUpTo(AppRoutes.LOGIN) { inclusive = true }
                    }
                }
            )
        }

        // Fixed pages are served from under BASE_URL, not passed in as an argument.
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

        composable("home") {
            ChatListScreen(
                onNavigateToAddFriend = { navController.navigate(AppRoutes.ADD_FRIEND) },
                onNavigateToFriendRequests = { navController.navigate(AppRoutes.FRIEND_REQUESTS) },
                onNavigateToBlacklist = { navController.navigate(AppRoutes.BLACKLIST) },
                onNavigateToChat = { xinyuId, nickname, avatar ->
                    navController.navigate(AppRoutes.chat(xinyuId, nickname, avatar))
                },
                onNavigateToLogin = {
                    navController.navigate(AppRoutes.LOGIN) {
                        // Home is the root of the stack here: either it was the start route, or
                        // login was popped when home was pushed. Removing it inclusive leaves only
                        // the new login, so back cannot return to the chat list.
                        popUpTo(AppRoutes.HOME) { inclusive = true }
                    }
                },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId))
                },
                onNavigateToCreateGroup = { navController.navigate(AppRoutes.CREATE_GROUP) },
                onNavigateToGroupList = { navController.navigate(AppRoutes.GROUP_LIST) },
                onNavigateToJoinGroup = { navController.navigate(AppRoutes.JOIN_GROUP) },
                onNavigateToMyQR = { navController.navigate(AppRoutes.MY_QR) },
                onNavigateToScan = { navController.navigate(AppRoutes.SCAN) },
                onNavigateToWeb = { url -> navController.navigate(AppRoutes.web(url)) }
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
                onBack = { navController.popBackStack() },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId))
                }
            )
        }

        // Only the peer id is in the path. A missing nickname or avatar falls back to "", so the
        // chat opens with empty display values.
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
                peerAvatar = backStackEntry.arguments?.getString("avatar") ?: "",
                onBack = { navController.popBackStack() },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId))
                },
                onNavigateToForward = { content, type ->
                    navController.navigate(AppRoutes.forward(content, type))
                },
                onNavigateToMerged = { data ->
                    navController.navigate(AppRoutes.merged(data))
                }
            )
        }

        composable("my_qr") {
            MyQRScreen(onBack = { navController.popBackStack() })
        }

        composable("scan") {
            ScanScreen(
                onBack = { navController.popBackStack() },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId)) {
                        // A non-inclusive pop keeps home and clears everything above it. Back from
                        // the opened profile returns straight to home, and the scan screen is not
                        // kept.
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
                targetXinyuId = backStackEntry.arguments?.getString("xinyuId") ?: "",
                onBack = { navController.popBackStack() },
                onNavigateToChat = { peerId, peerNickname, peerAvatar ->
                    navController.navigate(AppRoutes.chat(peerId, peerNickname, peerAvatar)) {
                        // Clearing down to home means that going profile to chat to profile never
                        // stacks more than one screen above home.
                        popUpTo(AppRoutes.HOME)
                    }
                },
                onFriendDeleted = {
                    navController.navigate(AppRoutes.HOME) {
                        // A fresh home replaces the old one, and every screen above it is dropped.
                        // Nothing tied to the deleted friend stays reachable by back.
                        popUpTo(AppRoutes.HOME) { inclusive = true }
                    }
                }
            )
        }

        composable("create_group") {
            CreateGroupScreen(onBack = { navController.popBackStack() })
        }

        composable("group_list") {
            GroupListScreen(
                onBack = { navController.popBackStack() },
                onNavigateToGroupChat = { groupNo, groupName ->
                    navController.navigate(AppRoutes.groupChat(groupNo, groupName)) {
                        // The group list is dropped, so back from the group chat lands on home.
                        popUpTo(AppRoutes.HOME)
                    }
                }
            )
        }

        composable("join_group") {
            JoinGroupScreen(onBack = { navController.popBackStack() })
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
                onNavigateToManage = { groupNo ->
                    navController.navigate(AppRoutes.groupManage(groupNo))
                },
                onLeaveGroup = {
                    navController.navigate(AppRoutes.HOME) {
                        // Leaving the group rebuilds home in the same way. The group chat and
                        // settings entries above it are discarded.
                        popUpTo(AppRoutes.HOME) { inclusive = true }
                    }
                },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId)) {
                        // This profile replaces the settings and group chat entries above home.
                        popUpTo(AppRoutes.HOME)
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
                onBack = { navController.popBackStack() },
                onGroupDismissed = {
                    navController.navigate(AppRoutes.HOME) {
                        // A dismissed group is handled like a left group: home is recreated and
                        // the group's screens are dropped.
                        popUpTo(AppRoutes.HOME) { inclusive = true }
                    }
                },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId))
                }
            )
        }

        composable("ban_admin") {
            BanAdminScreen(
                onBack = { navController.popBackStack() },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId))
                }
            )
        }

        composable("ban_detail") {
            BanDetailScreen(
                onBack = { navController.popBackStack() }
            )
        }

        composable("report") {
            ReportScreen(onBack = { navController.popBackStack() })
        }

        composable("report_manage") {
            ReportManageScreen(
                onBack = { navController.popBackStack() },
                onNavigateToHandle = {
                    navController.navigate(AppRoutes.REPORT_HANDLE)
                },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId))
                }
            )
        }

        composable("report_handle") {
            ReportHandleScreen(
                onBack = { navController.popBackStack() },
                onNavigateToProfile = { xinyuId ->
                    navController.navigate(AppRoutes.userProfile(xinyuId))
                }
            )
        }

        composable(
            "web/{url}",
            arguments = listOf(navArgument("url") { defaultValue = "" })
        ) { backStackEntry ->
            val urlRaw = backStackEntry.arguments?.getString("url") ?: ""
            // URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed
            // "%" sequence, so a raw "+" in the address does not survive. For example, "a%2Fb"
            // becomes "a/b".
            val decodedUrl = java.net.URLDecoder.decode(urlRaw, "UTF-8")

            WebViewScreen(
                url = decodedUrl,
                title = "网页",
                onBack = { navController.popBackStack() }
            )
        }

        // msgType comes before content, so content is the final segment. It is passed on without
        // the URLDecoder step used by web and merged.
        composable(
            "forward/{msgType}/{content}",
            arguments = listOf(
                navArgument("msgType") { defaultValue = "" },
                navArgument("content") { defaultValue = "" }
            )
        ) { backStackEntry ->
            ForwardScreen(
                msgType = backStackEntry.arguments?.getString("msgType") ?: "",
                content = backStackEntry.arguments?.getString("content") ?: "",
                onBack = { navController.popBackStack() },
                onNavigateToChat = { peerId, peerNickname, peerAvatar ->
                    navController.navigate(AppRoutes.chat(peerId, peerNickname, peerAvatar)) {
                        // The forward picker and the source chat are cleared, so the target chat
                        // sits directly on home.
                        popUpTo(AppRoutes.HOME)
                    }
                },
                onNavigateToGroupChat = { groupNo, groupName ->
                    navController.navigate(AppRoutes.groupChat(groupNo, groupName)) {
                        // The same clearing applies when the forward target is a group.
                        popUpTo(AppRoutes.HOME)
                    }
                }
            )
        }

        composable(
            "merged/{content}",
            arguments = listOf(navArgument("content") { defaultValue = "" })
        ) { backStackEntry ->
            val contentRaw = backStackEntry.arguments?.getString("content") ?: ""
            // This is the same UTF-8 decoding as the web route. MergedScreen can open another
            // merged entry, and each nested entry decodes its own argument.
            val decodedContent = java.net.URLDecoder.decode(contentRaw, "UTF-8")
            com.xinyu.chat.screens.MergedScreen(
                mergedData = decodedContent,
                onBack = { navController.popBackStack() },
                onNavigateToMerged = { data ->
                    navController.navigate(AppRoutes.merged(data))
                }
            )
        }
    }
}
