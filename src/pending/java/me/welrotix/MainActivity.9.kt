package me.welrotix

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.ui.screens.GroupManageScreen
import me.welrotix.ui.screens.GroupSettingsScreen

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
