/*
 * Runs a QR scan as soon as the screen enters composition and routes the decoded text by its
 * prefix. ScanScreen requests portrait orientation while it is shown, launches the scanner once
 * through a result launcher, and hands any content to handleResult. handleResult picks user,
 * group, URL or plain-text handling; a group code triggers a join request and then a detail fetch
 * before navigation. Unmatched text goes into a dialog state that ScanScreen renders, and
 * cancellation, errors and dialog dismissal all end in onBack.
 */
package me.welrotix.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import me.welrotix.business.GroupApi
import me.welrotix.business.SessionManager
import me.welrotix.net.ApiClient
import me.welrotix.scan.PortraitCaptureActivity
import org.json.JSONObject

/**
 * 扫码页面
 * 自动识别二维码类型并跳转对应页面：
 *   xinyu://user/{userId}  →  onScanUser
 *   xinyu://group/{code}   →  onScanGroup
 *   http(s)://...          →  onScanUrl
 *   其他                   →  弹窗展示文本
 *
 * 使用 [PortraitCaptureActivity] 强制竖屏。
 */
@Composable
fun ScanScreen(
    onBack: () -> Unit,
    onScanUser: (String) -> Unit,
    onScanGroup: (String, String, String) -> Unit,
    onScanUrl: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val clipboardManager = androidx.compose.ui.platform.LocalClipboardManager.current
    val sessionManager = remember { SessionManager(context) }
    // With no session the token is empty, which handleResult treats as an unrecognised group code,
    // so group scans only proceed with a stored token.
    val token = sessionManager.token ?: ""
    // Non-null while unmatched scan text is shown; every dialog exit resets it to null before
    // calling onBack.
    val textDialog = remember { mutableStateOf<String?>(null) }

    // ── 页面进入时强制竖屏，离开时恢复 ──────────────────────────
    DisposableEffect(Unit) {
        // LocalContext may be a wrapper, so this falls back to walking base contexts; if no
        // Activity is found, the orientation steps do nothing.
        val activity = context as? Activity
            ?: (context as? android.content.ContextWrapper)?.let { findActivity(it) }
        // The prior request is saved so onDispose can restore it when the screen leaves
        // composition.
        val original = activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        onDispose {
            activity?.requestedOrientation = original
        }
    }

    // The result arrives after the capture activity finishes; null contents means nothing was
    // scanned, so the screen closes without routing.
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val content = result.contents
        if (content == null) {
            onBack()
            return@rememberLauncherForActivityResult
        }
        handleResult(onScanUser, onBack, token, onScanUrl, onScanGroup, textDialog, content)
    }

    // Keyed on Unit, the scanner launches once per entry into composition, not again when the
    // dialog state changes.
    LaunchedEffect(Unit) {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("将二维码放入框内，或点右下角从相册选择")
            setBeepEnabled(true)
            setCameraId(0)
            setOrientationLocked(true)
            // Combined with setOrientationLocked, this capture activity keeps the camera view from
            // rotating.
            setCaptureActivity(PortraitCaptureActivity::class.java)
        }
        launcher.launch(options)
    }

    textDialog.value?.let { text ->
        AlertDialog(
            onDismissRequest = { textDialog.value = null; onBack() },
            title = { Text("扫描结果") },
            text = { Text(text) },
            confirmButton = {
                TextButton(onClick = {
                    clipboardManager.setText(androidx.compose.ui.text.AnnotatedString(text))
                    me.welrotix.ui.components.AppNotice.success("已复制")
                    textDialog.value = null
                    onBack()
                }) { Text("复制") }
            },
            dismissButton = {
                TextButton(onClick = { textDialog.value = null; onBack() }) { Text("关闭") }
            }
        )
    }
}

private fun handleResult(
    onScanUser: (String) -> Unit,
    onBack: () -> Unit,
    token: String,
    onScanUrl: (String) -> Unit,
    onScanGroup: (String, String, String) -> Unit,
    textDialog: androidx.compose.runtime.MutableState<String?>,
    content: String
) {
    if (content.startsWith("xinyu://user/")) {
        val userId = content.removePrefix("xinyu://user/").trim()
        if (userId.isNotEmpty()) {
            onScanUser(userId)
        } else {
            me.welrotix.ui.components.AppNotice.error("无法识别的二维码")
            onBack()
        }
    } else if (content.startsWith("xinyu://group/")) {
        val groupNo = content.removePrefix("xinyu://group/").trim()
        if (groupNo.isEmpty() || token.isEmpty()) {
            me.welrotix.ui.components.AppNotice.error("无法识别的二维码")
            onBack()
        } else {
            // The detail fetch starts only after the join succeeds. A failed join shows the server
            // message and goes back, while a failed detail fetch still navigates with an empty
            // name and avatar.
            GroupApi.joinGroup(token, groupNo, object : ApiClient.ApiCallback {
                override fun onSuccess(data: JSONObject?) {
                    GroupApi.getGroupDetail(token, groupNo, object : ApiClient.ApiCallback {
                        override fun onSuccess(detail: JSONObject?) {
                            onScanGroup(
                                groupNo,
                                detail?.optString("name") ?: "",
                                detail?.optString("avatarUrl") ?: ""
                            )
                        }
                        override fun onError(code: Int, msg: String) {
                            onScanGroup(groupNo, "", "")
                        }
                    })
                }
                override fun onError(code: Int, msg: String) {
                    me.welrotix.ui.components.AppNotice.error(msg)
                    onBack()
                }
            })
        }
    } else if (content.startsWith("http://") || content.startsWith("https://")) {
        onScanUrl(content)
    } else {
        textDialog.value = content
    }
}

/** 向上查找持有 Activity 的 Context，确保在 LocalContext 为 ContextWrapper 时也能拿到 */
private fun findActivity(context: android.content.Context): Activity? {
    var ctx: android.content.Context = context
    // Unwraps baseContext until an Activity is found, and returns null once a context is no longer
    // a ContextWrapper.
    while (ctx is android.content.ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
