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
import me.welrotix.ui.screens.GroupManageScreen
import me.welrotix.ui.screens.GroupSettingsScreen
import me.welrotix.ui.screens.ReportHandleScreen
import me.welrotix.ui.screens.ReportManageScreen
import me.welrotix.ui.screens.ReportScreen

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
        onNavigateToHome = onNavigateToHome,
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
