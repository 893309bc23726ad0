/*
 * Renders the credential login form and runs each attempt in a fixed order: local validation, then
 * a Vaptcha dialog, then the login request carrying the captcha token. Every piece of UI state
 * lives in remembered mutable states owned by this composable. The submit button only opens the
 * captcha, and only the captcha's success callback calls AuthApi.login. A successful response with
 * both a token and a user object is saved through SessionManager before onLoginSuccess runs. Error
 * code 4310 stores the response data in BanInfoHolder and opens a blocking dialog. Any other error
 * shows the server message under the form.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import me.welrotix.business.AuthApi
import me.welrotix.business.BanInfoHolder
import me.welrotix.business.FormValidator
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AgreementCheckRow
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AntdInput
import me.welrotix.ui.components.PasswordInput
import me.welrotix.ui.components.VaptchaDialog
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONObject

/**
 * Credential login with a Vaptcha check before the request, forgot-password navigation, and 4310 ban flow.
 * @param onLoginSuccess Called after the session is saved.
 * @param onNavigateToRegister Called from the register action.
 * @param onNavigateToForgot Called from the forgot-password option.
 * @param onNavigateToAgreement Called from the service-agreement link.
 * @param onNavigateToPrivacy Called from the privacy-policy link.
 * @param onNavigateToBanDetail Called from account-disabled dialog confirmation.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgot: () -> Unit,
    onNavigateToAgreement: () -> Unit,
    onNavigateToPrivacy: () -> Unit,
    onNavigateToBanDetail: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so one SessionManager, built from the composition's context, is reused across
    // recompositions instead of being rebuilt each time.
    val sessionManager = remember { SessionManager(context) }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // An empty string means no error for this field and the other error texts, because the submit
    // handler and the general-error block test them with isNotEmpty().
    var accountError by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf("") }
    var generalError by remember { mutableStateOf("") }
    // Set to true only when the captcha succeeds, and reset at the start of both login callbacks,
    // so the button leaves its loading state whatever the outcome.
    var loading by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    var agreementError by remember { mutableStateOf("") }
    // Set only by the submit handler after every check passes, and cleared by either a captcha
    // success or a dismiss, so the dialog never stays open behind a running request.
    var showCaptcha by remember { mutableStateOf(false) }
    // Raised only by error code 4310, and lowered only by the ban dialog's two buttons.
    var showBanDialog by remember { mutableStateOf(false) }

    // ── Render the login form ──
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.surface)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))

        // ── Show login title ──
        Text(
            "登录账号",
            style = TextStyle(
                color = XinYuTheme.colors.textPrimary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            ),
        )

        Spacer(Modifier.height(48.dp))

        // ── Render account and password fields ──
        AntdInput(
            value = account,
            onValueChange = { account = it; accountError = ""; generalError = "" },
            label = "账号",
            placeholder = "请输入新语号/邮箱号",
            keyboardType = KeyboardType.Email,
            errorMessage = accountError,
        )
        Spacer(Modifier.height(20.dp))
        // Typing in either field clears that field's error and also the general error, so a stale
        // server message disappears as soon as the user edits.
        PasswordInput(
            value = password,
            onValueChange = { password = it; passwordError = ""; generalError = "" },
            label = "密码",
            placeholder = "请输入密码",
            imeAction = ImeAction.Done,
            errorMessage = passwordError,
        )

        // ── Render the forgot-password option ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            TextButton(onClick = onNavigateToForgot) {
                Text("忘记密码")
            }
        }

        // ── Show general error message ──
        if (generalError.isNotEmpty()) {
            // Holds either a server error message or the local malformed-response text, and the
            // whole block is skipped while it is empty.
            Spacer(Modifier.height(8.dp))
            Text(generalError, style = TextStyle(color = AntdDanger, fontSize = 13.sp))
        }

        Spacer(Modifier.height(16.dp))
        // Toggling the checkbox clears agreementError, so the warning goes away once the user
        // ticks the box.
        AgreementCheckRow(
            agreed = agreed,
            onAgreedChange = { agreed = it; agreementError = "" },
            onNavigateToAgreement = onNavigateToAgreement,
            onNavigateToPrivacy = onNavigateToPrivacy,
            errorMessage = agreementError,
        )

        Spacer(Modifier.height(24.dp))

        // ── Submit account and password login ──
        AntdButton(
            text = "登录",
            onClick = {
                accountError = FormValidator.validateAccount(account) ?: ""
                passwordError = FormValidator.validateLoginPassword(password) ?: ""
                agreementError = if (!agreed) "请先阅读并同意服务协议和隐私政策" else ""
                if (accountError.isNotEmpty() || passwordError.isNotEmpty() ||
                    agreementError.isNotEmpty()
                ) {
                    // All three checks run before this return, so every problem shows at once. For
                    // example, an empty account with the box unticked flags both the account and
                    // the agreement. A null from FormValidator becomes "" and counts as valid.
                    return@AntdButton
                }
                showCaptcha = true
            },
            type = AntdButtonType.Primary,
            loading = loading,
            block = true,
        )

        Spacer(Modifier.height(16.dp))

        // ── Trigger navigation to register ──
        TextButton(onClick = onNavigateToRegister) {
            Text("注册账号")
        }
    }

    // ── Request Vaptcha before login ──
    if (showCaptcha) {
        // Composed only while showCaptcha is true. On success it hides itself, sets loading and
        // clears the old general error before sending the current account, password and captcha
        // token.
        VaptchaDialog(
            onSuccess = { token ->
                showCaptcha = false
                loading = true
                generalError = ""
                AuthApi.login(account, password, token, object : ApiClient.ApiErrorDataCallback {
                    override fun onSuccess(data: JSONObject?) {
                        // The callbacks write straight into Compose state, and loading is reset
                        // first so every later branch runs with the button restored.
                        loading = false
                        // ── Save session after login succeeds ──
                        val loginToken = data?.optString("token", "") ?: ""
                        val user = data?.optJSONObject("user")
                        // A session is saved only when both the token and the user object are
                        // present. If data is null, or the token is missing or empty, loginToken
                        // is "" and the screen shows the malformed-response message instead.
                        if (loginToken.isNotEmpty() && user != null) {
                            // Saved before onLoginSuccess so that the session is already stored
                            // when navigation away begins.
                            sessionManager.saveLoginResult(loginToken, user)
                            onLoginSuccess()
                        } else {
                            generalError = "登录响应异常"
                        }
                    }

                    override fun onError(code: Int, msg: String, data: JSONObject?) {
                        loading = false
                        // 4310 is the only code given special handling. The error data goes into
                        // BanInfoHolder before the dialog appears, so it is already in place when
                        // the user chooses to view details.
                        if (code == 4310) {
                            // ── Show the account disabled dialog ──
                            BanInfoHolder.set(data)
                            showBanDialog = true
                        } else {
                            // Every other code shows the server's msg text as the general error.
                            generalError = msg
                        }
                    }
                })
            },
            onDismiss = { showCaptcha = false },
        )
    }

    // ── Show account disabled dialog ──
    if (showBanDialog) {
        // Back presses and outside taps are disabled and onDismissRequest does nothing, so only
        // the two buttons close this dialog. The confirm button closes it and then calls
        // onNavigateToBanDetail.
        AlertDialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
            title = { Text("账号已被封禁") },
            text = { Text("该账号已被封禁，无法登录。") },
            confirmButton = {
                TextButton(onClick = { showBanDialog = false; onNavigateToBanDetail() }) { Text("查看详情") }
            },
            dismissButton = {
                TextButton(onClick = { showBanDialog = false }) { Text("关闭") }
            },
        )
    }
}
