/*
 * Runs the email-code step of registration. The user types a code of up to six digits, and the
 * button sends it with the email to AuthApi.registerVerifyCode; a non-empty ticket from the
 * response is handed with the email to onNavigateToProfile. A countdown starting at 60 keeps the
 * resend link disabled; once it reaches zero, tapping the link opens VaptchaDialog, whose result
 * goes to AuthApi.registerSendCode, and success restarts the countdown. All state is remembered
 * Compose state, so the API callbacks update the screen by writing these values.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject
import me.welrotix.business.AuthApi
import me.welrotix.business.FormValidator
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.VaptchaDialog
import me.welrotix.ui.components.AntdPrimary
import me.welrotix.ui.theme.XinYuTheme

@Composable
fun RegisterCodeScreen(
    email: String,
    onNavigateToProfile: (ticket: String, email: String) -> Unit
) {
    val codeInput = remember { mutableStateOf("") }
    val codeError = remember { mutableStateOf("") }
    val generalError = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // Starts at 60, so the resend link stays disabled for about a minute after the screen first
    // appears.
    val countdown = remember { mutableIntStateOf(60) }
    val showCaptcha = remember { mutableStateOf(false) }

    // Countdown timer (per-second)
    LaunchedEffect(countdown.intValue) {
        // The effect is keyed on the countdown value, so each decrement relaunches it, giving
        // one-second steps such as 60, 59, 58. At 0 nothing changes the key and the ticking stops
        // until the value is set again.
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }

    val colors = XinYuTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.surface)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(48.dp))

        // Heading
        Text(text = "输入邮箱验证码", style = TextStyle(color = colors.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold))

        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "验证码已发送至 $email", style = TextStyle(color = colors.textHint, fontSize = 14.sp))

        Spacer(modifier = Modifier.height(48.dp))

        // Code input
        AntdInput(
            value = codeInput.value,
            onValueChange = {
                if (it.length <= 6 && it.all { c -> c.isDigit() }) {
                    // Only reached when the new text is at most six characters and all digits; a
                    // paste such as "12a4" is dropped whole and the old value stays. Accepted
                    // edits clear both error messages.
                    codeInput.value = it
                    codeError.value = ""
                    generalError.value = ""
                }
            },
            placeholder = "请输入6位验证码",
            label = "验证码",
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
            errorMessage = codeError.value
        )

        Spacer(modifier = Modifier.height(12.dp))

        // Resend button
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // While the countdown is above zero the label shows the remaining seconds and has no
            // click handler.
            if (countdown.intValue > 0) {
                Text(
                    text = "重新发送(${countdown.intValue}s)",
                    style = TextStyle(color = colors.textHint, fontSize = 13.sp)
                )
            } else {
                Text(
                    text = "重新发送",
                    style = TextStyle(color = AntdPrimary, fontSize = 13.sp),
                    modifier = Modifier.clickable {
                        // This only opens the captcha; the resend request is made after the dialog
                        // reports success.
                        showCaptcha.value = true
                    }
                )
            }
        }

        // An empty string means no error, so the spacer and message appear only when a request has
        // failed.
        if (generalError.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = generalError.value, style = TextStyle(color = AntdDanger, fontSize = 13.sp))
        }

        Spacer(modifier = Modifier.height(32.dp))

        // Next button
        AntdButton(
            text = "下一步",
            onClick = {
                codeError.value = FormValidator.validateCode(codeInput.value) ?: ""
                if (codeError.value.isEmpty()) {
                    // Reached only when validateCode returned null, which the elvis operator turns
                    // into an empty error. isLoading drives the button's loading state until a
                    // callback clears it.
                    isLoading.value = true
                    generalError.value = ""
                    AuthApi.registerVerifyCode(email, codeInput.value, object : ApiClient.ApiCallback {
                        override fun onSuccess(data: JSONObject?) {
                            isLoading.value = false
                            // The ticket becomes an empty string when data is null or has no
                            // ticket field, and an empty ticket is reported as a bad response
                            // instead of navigating.
                            val ticket = data?.optString("ticket", "") ?: ""
                            if (ticket.isNotEmpty()) {
                                onNavigateToProfile(ticket, email)
                            } else {
                                generalError.value = "响应异常，请重试"
                            }
                        }

                        override fun onError(code: Int, msg: String) {
                            // Loading is cleared on failure too, and the message from the callback
                            // is shown as the general error.
                            isLoading.value = false
                            generalError.value = msg
                        }
                    })
                }
            },
            type = AntdButtonType.Primary,
            block = true,
            loading = isLoading.value
        )

        // The dialog stays composed only while the flag is true; both success and dismiss clear
        // it.
        if (showCaptcha.value) {
            VaptchaDialog(
                onSuccess = { verifyParam ->
                    showCaptcha.value = false
                    generalError.value = ""
                    AuthApi.registerSendCode(email, verifyParam, object : ApiClient.ApiCallback {
                        override fun onSuccess(data: JSONObject?) {
                            // Going back to 60 changes the LaunchedEffect key, so the per-second
                            // countdown starts again.
                            countdown.intValue = 60
                        }

                        override fun onError(code: Int, msg: String) {
                            // After a failed send the countdown stays at 0, so the resend link
                            // remains clickable.
                            generalError.value = msg
                        }
                    })
                },
                onDismiss = { showCaptcha.value = false }
            )
        }

    }
}
