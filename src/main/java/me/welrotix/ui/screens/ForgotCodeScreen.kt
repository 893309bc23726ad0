/*
 * Shows the step of a forgot-password flow where the user enters a six-digit code sent to the
 * account's bound email, and passes the server-issued ticket to onNavigateToReset once the code
 * checks out. The screen keeps six pieces of local state: the code text, a field error, a general
 * error, a loading flag, a resend countdown and a captcha-visibility flag. The countdown hides the
 * resend link until it reaches zero. The link then opens VaptchaDialog, and a passed captcha calls
 * AuthApi.forgotSendCode. Submitting runs FormValidator first and only then calls
 * AuthApi.forgotVerifyCode.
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
fun ForgotCodeScreen(
    account: String,
    maskedEmail: String,
    onNavigateToReset: (ticket: String) -> Unit
) {
    val code = remember { mutableStateOf("") }
    val codeError = remember { mutableStateOf("") }
    val generalError = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    // Starts at 60, so the resend link stays hidden for about the first minute after the screen is
    // composed.
    val countdown = remember { mutableIntStateOf(60) }
    val showCaptcha = remember { mutableStateOf(false) }

    // Countdown timer
    LaunchedEffect(countdown.intValue) {
        // The effect is keyed on the countdown value, so each decrement relaunches it for one more
        // one-second tick: 60 becomes 59 after a second, and so on down to 0. At 0 the effect does
        // nothing and the chain stops until something sets the value above zero again.
        if (countdown.intValue > 0) {
            delay(1000)
            countdown.intValue -= 1
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.surface)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(48.dp))

        Text(
            text = "输入验证码",
            style = TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = if (maskedEmail.isNotEmpty()) {
                "已向该账号所绑定的邮箱 $maskedEmail 发送验证码"
            } else {
                "已向该账号所绑定的邮箱发送验证码"
            },
            style = TextStyle(
                color = XinYuTheme.colors.textHint,
                fontSize = 14.sp
            )
        )

        Spacer(modifier = Modifier.height(48.dp))

        AntdInput(
            value = code.value,
            onValueChange = { input ->
                if (input.length <= 6 && input.all { it.isDigit() }) {
                    code.value = input
                    // Both errors are cleared on every accepted edit, so a stale message does not
                    // outlive the input it was about.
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

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // While ticking, the label shows the seconds left, for example "(42s)", and cannot be
            // clicked.
            if (countdown.intValue > 0) {
                Text(
                    text = "重新发送(${countdown.intValue}s)",
                    style = TextStyle(
                        color = XinYuTheme.colors.textHint,
                        fontSize = 13.sp
                    )
                )
            } else {
                Text(
                    text = "重新发送",
                    modifier = Modifier.clickable { showCaptcha.value = true },
                    style = TextStyle(
                        color = AntdPrimary,
                        fontSize = 13.sp
                    )
                )
            }
        }

        if (generalError.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = generalError.value,
                style = TextStyle(
                    color = AntdDanger,
                    fontSize = 13.sp
                )
            )
        }

        Spacer(modifier = Modifier.height(32.dp))

        AntdButton(
            text = "确定",
            onClick = {
                codeError.value = FormValidator.validateCode(code.value) ?: ""
                if (codeError.value.isEmpty()) {
                    // Reached only when validateCode returned null, which the line above turns
                    // into an empty error string. A non-null message stops the request and shows
                    // under the field.
                    isLoading.value = true
                    generalError.value = ""
                    AuthApi.forgotVerifyCode(
                        account = account,
                        code = code.value,
                        callback = object : ApiClient.ApiCallback {
                            override fun onSuccess(data: org.json.JSONObject?) {
                                isLoading.value = false
                                // A null payload or a missing "ticket" key both give an empty
                                // string. That shows the generic retry message instead of
                                // navigating.
                                val ticket = data?.optString("ticket", "") ?: ""
                                if (ticket.isNotEmpty()) {
                                    onNavigateToReset(ticket)
                                } else {
                                    generalError.value = "响应异常，请重试"
                                }
                            }

                            override fun onError(code: Int, msg: String) {
                                isLoading.value = false
                                // The server's message is shown as-is in the general error area
                                // below the resend row.
                                generalError.value = msg
                            }
                        }
                    )
                }
            },
            type = AntdButtonType.Primary,
            loading = isLoading.value,
            block = true
        )
    }

    // Vaptcha dialog for resend
    if (showCaptcha.value) {
        // The dialog is closed and old errors are cleared before the resend request starts. No
        // loading flag is set during the resend.
        VaptchaDialog(
            onSuccess = { captchaVerifyParam ->
                showCaptcha.value = false
                generalError.value = ""
                AuthApi.forgotSendCode(
                    account = account,
                    captchaParam = captchaVerifyParam,
                    callback = object : ApiClient.ApiCallback {
                        override fun onSuccess(data: org.json.JSONObject?) {
                            // Setting the countdown from 0 back to 60 changes the effect key,
                            // which restarts the one-second ticking and hides the resend link
                            // again.
                            countdown.intValue = 60
                        }

                        override fun onError(code: Int, msg: String) {
                            // On failure the countdown stays at 0, so the resend link remains
                            // clickable for another try.
                            generalError.value = msg
                        }
                    }
                )
            },
            onDismiss = { showCaptcha.value = false }
        )
    }
}
