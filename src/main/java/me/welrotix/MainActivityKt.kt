package me.welrotix

import android.content.Context
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import me.welrotix.business.SessionManager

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
