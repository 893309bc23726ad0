/*
 * Second registration step: collects a password, its confirmation and an optional JPG/PNG avatar,
 * then finishes registration with the given ticket. Picking an image reads and checks the file off
 * the main thread, and keeps the bytes, MIME type and file name in Compose state. Pressing the
 * button validates both password fields first. It then passes the password and any avatar data to
 * AuthApi.registerComplete. A successful reply that carries both a token and a user object is
 * saved through SessionManager before onRegisterSuccess runs; any other outcome shows a message
 * under the form.
 */
package me.welrotix.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.welrotix.business.AuthApi
import me.welrotix.business.FormValidator
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.ui.components.AntdBorderColor
import me.welrotix.ui.components.AntdButton
import me.welrotix.ui.components.AntdButtonType
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.components.AppNotice
import me.welrotix.ui.components.PasswordInput
import me.welrotix.ui.theme.XinYuTheme
import org.json.JSONObject

/**
 * Avatar size limit of 2 * 1024 * 1024 = 2,097,152 bytes; the check uses ">", so a file of exactly
 * 2,097,152 bytes is still accepted.
 */
private const val MAX_AVATAR_BYTES = 2 * 1024 * 1024

/**
 * 注册第二步：设置密码 + 头像（可选）。
 */
@Composable
fun RegisterProfileScreen(
    ticket: String,
    onRegisterSuccess: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped in remember so one SessionManager is created per composition, not one per
    // recomposition.
    val sessionManager = remember { SessionManager(context) }

    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Each error string uses "" to mean no error, and the UI only shows text when it is non-empty.
    var passwordError by remember { mutableStateOf("") }
    var confirmError by remember { mutableStateOf("") }
    var generalError by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    // 选中的头像（null 表示用默认头像）
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    // A null avatarBytes means no avatar was chosen; it is passed to registerComplete as null,
    // with avatarMime and avatarName still "".
    var avatarBytes by remember { mutableStateOf<ByteArray?>(null) }
    var avatarMime by remember { mutableStateOf("") }
    var avatarName by remember { mutableStateOf("") }

    // GetContent returns a null Uri when the user cancels the picker, and that case returns
    // without changing any state.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // The type lookup and the full stream read run on Dispatchers.IO so the UI thread is
            // not blocked; the state assignments below run after withContext returns.
            val picked = withContext(Dispatchers.IO) {
                val mime = context.contentResolver.getType(uri) ?: ""
                if (mime != "image/jpeg" && mime != "image/png") return@withContext null
                // The whole file is read into memory before its size is checked; openInputStream
                // returning null gives null bytes, which is rejected below.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes == null || bytes.size > MAX_AVATAR_BYTES) return@withContext null
                Pair(bytes, mime)
            }
            // A wrong type, an unreadable stream and an oversized file all end here with the same
            // warning.
            if (picked == null) {
                AppNotice.warn("请选择不超过2MB的JPG/PNG图片")
                return@launch
            }
            // State changes only after a pick passes every check, so a rejected pick keeps the
            // earlier avatar.
            avatarUri = uri
            avatarBytes = picked.first
            avatarMime = picked.second
            // The upload file name follows the MIME type: image/png gives avatar.png, and
            // image/jpeg gives avatar.jpg.
            avatarName = if (picked.second == "image/png") "avatar.png" else "avatar.jpg"
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(XinYuTheme.colors.surface)
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text("完善资料", style = TextStyle(color = XinYuTheme.colors.textPrimary,
            fontSize = 28.sp, fontWeight = FontWeight.Bold))
        Spacer(Modifier.height(40.dp))

        // 头像选择
        Box(
            Modifier
                .size(90.dp)
                .clip(CircleShape)
                .border(1.dp, AntdBorderColor, CircleShape)
                .clickable { pickImage.launch("image/*") },
            contentAlignment = Alignment.Center,
        ) {
            // Shows the picked local Uri when there is one, otherwise the server's default avatar
            // URL.
            AsyncImage(
                model = avatarUri ?: "${ApiClient.BASE_URL}/avatars/default.png",
                contentDescription = "头像",
                modifier = Modifier.size(90.dp).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text("点击设置头像（可选）", style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp))

        Spacer(Modifier.height(32.dp))

        // 密码
        PasswordInput(
            value = password,
            onValueChange = { password = it; passwordError = ""; generalError = "" },
            placeholder = "请设置密码",
            label = "设置密码",
            errorMessage = passwordError,
        )
        Spacer(Modifier.height(20.dp))

        // 确认密码
        PasswordInput(
            value = confirmPassword,
            onValueChange = { confirmPassword = it; confirmError = ""; generalError = "" },
            placeholder = "请再次输入密码",
            label = "确认密码",
            imeAction = ImeAction.Done,
            errorMessage = confirmError,
        )

        Spacer(Modifier.height(8.dp))
        Text(
            "密码需至少8位，且包含大写字母和数字",
            style = TextStyle(color = XinYuTheme.colors.textHint, fontSize = 12.sp),
        )

        if (generalError.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text(generalError, style = TextStyle(color = AntdDanger, fontSize = 13.sp))
        }

        Spacer(Modifier.height(32.dp))

        AntdButton(
            onClick = {
                passwordError = FormValidator.validateNewPassword(password) ?: ""
                confirmError = FormValidator.validateConfirmPassword(password, confirmPassword) ?: ""
                if (passwordError.isNotEmpty() || confirmError.isNotEmpty()) return@AntdButton

                isLoading = true
                generalError = ""
                AuthApi.registerComplete(
                    ticket = ticket,
                    password = password,
                    avatarBytes = avatarBytes,
                    avatarFilename = avatarName,
                    avatarMimeType = avatarMime,
                    callback = object : ApiClient.ApiCallback {
                        // Success needs a non-empty "token" and a "user" object; a null data or a
                        // missing field shows the response error instead of logging in.
                        override fun onSuccess(data: JSONObject?) {
                            isLoading = false
                            val token = data?.optString("token", "") ?: ""
                            val user = data?.optJSONObject("user")
                            if (token.isNotEmpty() && user != null) {
                                // The session is saved before onRegisterSuccess is called, so
                                // whatever that callback runs already has the stored login.
                                sessionManager.saveLoginResult(token, user)
                                onRegisterSuccess()
                            } else {
                                generalError = "注册响应异常"
                            }
                        }
                        // The numeric code is ignored and msg is shown as given. isLoading is
                        // reset here too, so the button can be pressed again.
                        override fun onError(code: Int, msg: String) {
                            isLoading = false
                            generalError = msg
                        }
                    },
                )
            },
            text = "确定",
            type = AntdButtonType.Primary,
            loading = isLoading,
            block = true,
        )
    }
}
