package me.welrotix

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.business.SessionManager
import me.welrotix.ui.screens.BanAdminScreen
import me.welrotix.ui.screens.BanDetailScreen
import me.welrotix.ui.screens.ReportHandleScreen
import me.welrotix.ui.screens.ReportManageScreen
import me.welrotix.ui.screens.ReportScreen

/**
 * Uri.encode percent-escapes reserved characters, so a value such as "a/b" becomes "a%2Fb" and
 * stays in one path segment instead of breaking route matching.
 */
private fun encodeRouteArg(value: String): String {
    return Uri.encode(value)
}

private fun NavHostController.navigateGroupSettings(groupNo: String) {
    navigate("group_settings/${encodeRouteArg(groupNo)}")
}

private fun NavHostController.navigateUserProfile(xinyuId: String) {
    navigate("user_profile/${encodeRouteArg(xinyuId)}")
}

/**
 * Both values are escaped separately because the content may hold slashes or query characters that
 * would otherwise spill into extra segments.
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

@Composable
private fun AnimatedContentScope.BanAdminRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
    BanAdminScreen(onBack = onBack)
}

@Composable
private fun AnimatedContentScope.BanDetailRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry
) {
    val onGoToLogin = remember(navController) {
        {
            // Clear the whole back stack so login becomes the only destination
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }
    BanDetailScreen(onGoToLogin = onGoToLogin)
}

@Composable
private fun AnimatedContentScope.ReportRoute(
    navController: NavHostController,
    context: Context,
    backStackEntry: NavBackStackEntry
) {
    // Created once per composition, while the token below is read again on every recomposition.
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
    // A missing token is passed on as an empty string rather than null.
    val tokenState = sessionManager.getToken() ?: ""
    val onNavigateToReportHandle = remember(navController) {
        { navController.navigate("report_handle") }
    }
    ReportManageScreen(
        onBack = onBack,
        token = tokenState,
        onNavigateToReportHandle = onNavigateToReportHandle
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
