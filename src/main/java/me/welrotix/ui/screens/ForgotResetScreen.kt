package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.welrotix.business.AuthApi
import me.welrotix.business.FormValidator
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.PasswordInput
import me.welrotix.ui.theme.XinYuTheme

import org.json.JSONObject

/**
 * 忘记密码 — 重置密码页
 * 输入并确认新密码后，凭 ticket 提交重置；成功后回调 onResetSuccess。
 */
@Composable
fun ForgotResetScreen(
    ticket: String,
    onResetSuccess: () -> Unit
) {
    // Form state is kept across recompositions with remember. Each error string uses empty to mean
    // no error, and both the generalError visibility check and the submit gate in onReset depend
    // on that.
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf("") }
    var confirmPasswordError by remember { mutableStateOf("") }
    var generalError by remember { mutableStateOf("") }
    // isLoading is true only from sending a request until either callback runs, and it drives the
    // button's loading flag.
    var isLoading by remember { mutableStateOf(false) }

    // Padding comes before verticalScroll, so the 24dp inset stays fixed while the content scrolls
    // inside it.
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
            text = "更改新密码",
            style = TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
        )

        Spacer(modifier = Modifier.height(48.dp))

        // 新密码：label="输入密码" placeholder="请输入新密码"
        PasswordInput(
            value = password,
            onValueChange = {
                password = it
                passwordError = ""
                generalError = ""
            },
            label = "输入密码",
            placeholder = "请输入新密码",
            errorMessage = passwordError
        )

        Spacer(modifier = Modifier.height(20.dp))

        // 确认密码：label="确认密码" placeholder="请再次输入新密码"
        PasswordInput(
            value = confirmPassword,
            onValueChange = {
                confirmPassword = it
                confirmPasswordError = ""
                generalError = ""
            },
            label = "确认密码",
            placeholder = "请再次输入新密码",
            imeAction = ImeAction.Done,
            errorMessage = confirmPasswordError
        )

        // 密码强度提示
        Spacer(modifier = Modifier.height(8.dp))
        // This hint never changes and checks nothing itself. The actual rules are whatever
        // FormValidator enforces.
        Text(
            text = "密码需至少8位，且包含大写字母和数字",
            style = TextStyle(
                color = XinYuTheme.colors.textHint,
                fontSize = 12.sp
            )
        )

        // 通用错误
        if (generalError.isNotEmpty()) {
            // This block appears only when a server message is present. Typing in either field
            // clears generalError, which removes the block.
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = generalError, style = TextStyle(color = AntdDanger, fontSize = 13.sp))
        }

        Spacer(modifier = Modifier.height(32.dp))

        // 校验通过后提交重置请求
        val onReset = remember(ticket, onResetSuccess) { {
            // The lambda is rebuilt only when ticket or onResetSuccess changes. It still sees
            // current input because the delegated locals read their shared State objects. A null
            // from the validator counts as valid and is stored as an empty string.
            passwordError = FormValidator.validateNewPassword(password) ?: ""
            // Both checks always run, so a tap can show both field errors at once, even when the
            // first check has already failed.
            confirmPasswordError = FormValidator.validateConfirmPassword(password, confirmPassword) ?: ""
            // The request is sent only when both errors are empty. Otherwise the tap just shows
            // the messages.
            if (passwordError.isEmpty() && confirmPasswordError.isEmpty()) {
                isLoading = true
                generalError = ""
                // Only the caller's ticket and the new password are sent. confirmPassword is used
                // only for the local check.
                AuthApi.forgotReset(
                    ticket,
                    password,
                    object : ApiClient.ApiCallback {
                        // On success the loading flag is cleared and a notice is shown.
                        // onResetSuccess then passes control back to the caller.
                        override fun onSuccess(data: JSONObject?) {
                            isLoading = false
                            AppNotice.success("密码已重置，请重新登录")
                            onResetSuccess()
                        }
                        // The error code is ignored. Only the message is shown.
                        override fun onError(code: Int, msg: String) {
                            isLoading = false
                            // The field errors are already empty here, since validation passed, so
                            // this message appears alone under the hint.
                            generalError = msg
                        }
                    }
                )
            }
        } }
        // The same remembered onReset is passed on every recomposition, and isLoading is shown as
        // the button's loading state.
        AntdButton(
            text = "确认更改",
            onClick = onReset,
            type = AntdButtonType.Primary,
            loading = isLoading,
            block = true
        )
    }
}
