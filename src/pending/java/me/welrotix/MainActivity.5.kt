package me.welrotix

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.ui.screens.ForgotAccountScreen
import me.welrotix.ui.screens.ForgotCodeScreen
import me.welrotix.ui.screens.ForgotResetScreen
import me.welrotix.ui.screens.PrivacyPolicyScreen
import me.welrotix.ui.screens.UserAgreementScreen

// This part of the file holds the destination composables for the account recovery,
// user agreement and privacy policy screens, plus the navigation argument builders they use.

@Composable
private fun ForgotAccountDestination(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // Uri.encode keeps an account or email holding '/', '?' or '&' inside its own segment. The
    // email rides as a query parameter so the route still resolves without it.
    val onCodeSent = remember(controller) {
        { account: String, maskedEmail: String ->
            controller.navigate("forgot_code/${Uri.encode(account)}?email=${Uri.encode(maskedEmail)}")
        }
    }
    ForgotAccountScreen(onCodeSent = onCodeSent)
}

private fun NavArgumentBuilder.accountArgument() {
    type = NavType.StringType
}

private fun NavArgumentBuilder.emailArgument() {
    type = NavType.StringType
    // An empty default lets "forgot_code/{account}" match when the email query is absent.
    defaultValue = ""
}

@Composable
private fun ForgotCodeDestination(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // Missing arguments fall back to an empty string rather than null.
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
        onResetGranted = onResetGranted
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
    val resetTicket = entry.arguments?.getString("ticket").orEmpty()
    val onResetSuccess = remember(controller) {
        {
            controller.navigate("login") {
                // popUpTo(0) inclusive clears the whole back stack, so Back from login cannot
                // return to the recovery screens or reuse the reset ticket.
                popUpTo(0) { inclusive = true }
            }
        }
    }
    ForgotResetScreen(
        resetTicket = resetTicket,
        onResetSuccess = onResetSuccess
    )
}

@Composable
private fun UserAgreementDestination(
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // Keyed on controller, the same lambda instance survives recomposition.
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
