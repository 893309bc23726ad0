/*
 * Renders a forgot-password form that checks the entered account locally, then asks for a captcha
 * before requesting a reset code from the server. Pressing the button runs onNextClick; if
 * validation passes, it opens VaptchaDialog. A passed captcha closes the dialog and calls
 * AuthApi.forgotSendCode with the account and the captcha token. Success hands the account and a
 * masked email to onNavigateToCode; failure shows the server message under the input. The input,
 * button and callbacks all read and write the same remembered state.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.welrotix.business.AuthApi
import me.welrotix.business.FormValidator
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.VaptchaDialog
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONObject

@Composable
fun ForgotAccountScreen(
    onNavigateToCode: (account: String, maskedEmail: String) -> Unit
) {
    var account by remember { mutableStateOf("") }
    // The error fields use the empty string for "no error", and each message is shown only when it
    // is non-empty.
    var accountError by remember { mutableStateOf("") }
    var generalError by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var showCaptcha by remember { mutableStateOf(false) }

    fun onNextClick() {
        // A null result from validation becomes "", so the captcha opens only when the account
        // passes the local check.
        accountError = FormValidator.validateAccount(account) ?: ""
        if (accountError.isNotEmpty()) return
        showCaptcha = true
    }

    Column(
        modifier = Modifier.fillMaxSize().background(XinYuTheme.colors.surface)
            .padding(24.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))
        Text("忘记密码", style = TextStyle(
            color = XinYuTheme.colors.textPrimary,
            fontSize = 28.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(48.dp))

        // Each edit clears both errors, so messages from an earlier try disappear as soon as the
        // user types.
        AntdInput(
            value = account,
            onValueChange = { account = it; accountError = ""; generalError = "" },
            placeholder = "请输入新语号/邮箱号",
            label = "账号",
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done,
            errorMessage = accountError
        )

        if (generalError.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(generalError, style = TextStyle(color = AntdDanger, fontSize = 13.sp))
        }

        Spacer(Modifier.height(32.dp))
        // The button is never disabled. isLoading only drives its loading look while the request
        // is running.
        AntdButton(
            "下一步",
            onClick = { onNextClick() },
            type = AntdButtonType.Primary,
            loading = isLoading,
            disabled = false
        )
    }

    // The dialog stays in the composition only while showCaptcha is true. Dismissing it or passing
    // the captcha sets the flag to false.
    if (showCaptcha) {
        VaptchaDialog(
            onSuccess = { validate ->
                showCaptcha = false
                isLoading = true
                generalError = ""
                AuthApi.forgotSendCode(account, validate, object : ApiClient.ApiCallback {
                    override fun onSuccess(data: JSONObject?) {
                        isLoading = false
                        // If the response is null or has no "email" field, the code screen
                        // receives "" as the masked email.
                        val masked = data?.optString("email", "") ?: ""
                        onNavigateToCode(account, masked)
                    }
                    // The loading state ends and the server message appears as the general error,
                    // so the user can retry with a new captcha.
                    override fun onError(code: Int, msg: String) {
                        isLoading = false
                        generalError = msg
                    }
                })
            },
            onDismiss = { showCaptcha = false }
        )
    }
}
