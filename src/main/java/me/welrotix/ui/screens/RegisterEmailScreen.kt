/*
 * Collects a QQ number and the user's consent, validates both, then runs a captcha dialog and asks
 * the server to send a registration code to that number's @qq.com address. The "continue" button
 * only opens the captcha, and the send request starts from the captcha's success callback. The
 * reply either navigates on with the full address, shows an inline error, or, for one error code,
 * opens a dialog that cannot be dismissed. All state lives in remembered Compose variables that
 * are shared by the input handlers, the validator lambda and the API callback.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.welrotix.business.AuthApi
import me.welrotix.business.FormValidator
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AgreementCheckRow
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.VaptchaDialog
import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONObject

@Composable
fun RegisterEmailScreen(
    onNavigateToCode: (String) -> Unit,
    onNavigateToAgreement: () -> Unit,
    onNavigateToPrivacy: () -> Unit,
    onBack: () -> Unit
) {
    // Holds only the digits typed, without the suffix, which is appended when the request is
    // built.
    var qq by remember { mutableStateOf("") }
    // Each error string below means "no error" when it is empty and is shown under its field when
    // it is not.
    var qqError by remember { mutableStateOf("") }
    var generalError by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var agreeError by remember { mutableStateOf("") }
    // Set true when the send request starts and cleared on every callback path, so the button
    // shows its loading state for the whole request.
    var isLoading by remember { mutableStateOf(false) }
    var showCaptcha by remember { mutableStateOf(false) }

    // Turned on only by the 4320 error path, after its delay.
    var showRegisterBlock by remember { mutableStateOf(false) }

    // Tied to this composition, so the delayed coroutine below is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Sets both error messages before returning, so an empty number and an unticked box are
    // reported together. It returns the local QQ result rather than re-reading state. A null from
    // the validator counts as valid.
    val validateForm: () -> Boolean = {
        val newQQError = FormValidator.validateQQ(qq) ?: ""
        qqError = newQQError
        agreeError = if (!agreed) "请先阅读并同意服务协议和隐私政策" else ""

        newQQError.isEmpty() && agreeError.isEmpty()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.surface)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 40.dp),
            contentAlignment = Alignment.TopStart
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.Default.ArrowBack,
                    contentDescription = "返回",
                    tint = XinYuTheme.colors.textPrimary
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(32.dp))
            Text(
                text = "通过QQ邮箱注册",
                style = TextStyle(
                    color = XinYuTheme.colors.textPrimary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = Modifier.height(48.dp))
            AntdInput(
                value = qq,
                onValueChange = {
                    if (it.all { c -> c.isDigit() }) {
                        // Any accepted edit clears both the field error and the server error.
                        qq = it; qqError = ""; generalError = ""
                    }
                },
                placeholder = "请输入QQ号",
                label = "QQ号",
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
                errorMessage = qqError,
                suffix = { Text(text = "@qq.com") }
            )
            // Shows only the message from a failed send that is not error 4320.
            if (generalError.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = generalError,
                    style = TextStyle(fontSize = 13.sp, color = AntdDanger)
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Ticking or unticking the box clears the agreement error until the next validation.
            AgreementCheckRow(
                agreed = agreed,
                onAgreedChange = { agreed = it; agreeError = "" },
                onNavigateToAgreement = onNavigateToAgreement,
                onNavigateToPrivacy = onNavigateToPrivacy,
                errorMessage = agreeError
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Disabling is left to the loading flag. A tap only validates and opens the captcha.
            AntdButton(
                text = "继续",
                onClick = {
                    if (!validateForm()) return@AntdButton
                    showCaptcha = true
                },
                type = AntdButtonType.Primary,
                loading = isLoading,
                block = true
            )
        }
    }

    if (showCaptcha) {
        // vtParam from the captcha is passed straight to the send request.
        VaptchaDialog(
            onSuccess = { vtParam ->
                showCaptcha = false
                isLoading = true
                generalError = ""
                val email = "${qq}@qq.com"
                AuthApi.registerSendCode(email, vtParam, object : ApiClient.ApiCallback {
                    override fun onSuccess(data: JSONObject) {
                        isLoading = false
                        onNavigateToCode(email)
                    }

                    override fun onError(code: Int, msg: String) {
                        // Error 4320 shows the register-block dialog after a short delay
                        if (code == 4320) {
                            // The delay keeps the loading state visible for 800 ms before the
                            // dialog replaces it.
                            scope.launch {
                                delay(800)
                                isLoading = false
                                showRegisterBlock = true
                            }
                        } else {
                            // Any other code ends loading and shows the server's msg under the
                            // input.
                            isLoading = false
                            generalError = msg
                        }
                    }
                })
            },
            onDismiss = { showCaptcha = false }
        )
    }

    if (showRegisterBlock) {
        // The empty onDismissRequest and both DialogProperties flags leave the confirm button as
        // the only way to close this dialog.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = { showRegisterBlock = false }) {
                    Text(
                        "我知道了",
                        color = XinYuTheme.colors.primary,
                        fontWeight = FontWeight.Bold
                    )
                }
            },
            title = {
                Text(
                    "检测到异常注册行为",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = XinYuTheme.colors.textPrimary,
                )
            },
            text = {
                Text(
                    "COSFC社区检测到您的注册行为都是真实的注册，到达邮箱发送验证码限制，如有疑问请发送邮件到support@mail.example处理",
                    fontSize = 14.sp,
                    color = XinYuTheme.colors.textSecondary,
                    lineHeight = 20.sp,
                )
            },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }
}
