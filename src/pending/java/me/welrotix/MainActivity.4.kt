package me.welrotix

import android.net.Uri
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import me.welrotix.ui.screens.LoginScreen
import me.welrotix.ui.screens.RegisterCodeScreen
import me.welrotix.ui.screens.RegisterEmailScreen
import me.welrotix.ui.screens.RegisterProfileScreen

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
            onRegister = { navController.navigate(REGISTER_EMAIL_ROUTE) },
            onForgotAccount = { navController.navigate(FORGOT_ACCOUNT_ROUTE) },
            onOpenUserAgreement = { navController.navigate(USER_AGREEMENT_ROUTE) },
            onOpenPrivacyPolicy = { navController.navigate(PRIVACY_POLICY_ROUTE) },
            onOpenBanDetail = {
                navController.navigate(BAN_DETAIL_ROUTE) {
                    // Pops everything above the login page but keeps it, so back from the ban
                    // detail screen returns to login rather than leaving the app.
                    popUpTo(LOGIN_ROUTE) { inclusive = false }
                }
            },
        )
    }
}

private fun NavGraphBuilder.registerEmailDestination(navController: NavHostController) {
    composable(
        route = REGISTER_EMAIL_ROUTE,
    ) {
        RegisterEmailScreen(
            onCodeSent = { email ->
                navController.navigate("$REGISTER_CODE_ROUTE/${Uri.encode(email)}")
            },
            onOpenUserAgreement = { navController.navigate(USER_AGREEMENT_ROUTE) },
            onOpenPrivacyPolicy = { navController.navigate(PRIVACY_POLICY_ROUTE) },
            onBack = { navController.popBackStack() },
        )
    }
}

private fun NavGraphBuilder.registerCodeDestination(navController: NavHostController) {
    composable(
        route = "$REGISTER_CODE_ROUTE/{$REGISTER_CODE_ARG}",
        arguments = listOf(navArgument(REGISTER_CODE_ARG) { type = NavType.StringType }),
    ) { backStackEntry ->
        val email = backStackEntry.arguments?.getString(REGISTER_CODE_ARG).orEmpty()
        // A missing argument reaches the screen as an empty string, never null.
        RegisterCodeScreen(
            email = email,
            onCodeVerified = { ticket: String, mail: String ->
                navController.navigate(
                    "$REGISTER_PROFILE_ROUTE/${Uri.encode(ticket)}/${Uri.encode(mail)}"
                )
            },
        )
    }
}

private fun NavGraphBuilder.registerProfileDestination(navController: NavHostController) {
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
                    // Same as login success: the whole stack is cleared so back cannot return to
                    // the registration screens.
                    popUpTo(0) { inclusive = true }
                }
            },
        )
    }
}
