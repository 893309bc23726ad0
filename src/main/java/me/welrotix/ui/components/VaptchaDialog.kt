/*
 * Shows a 360dp tall WebView in a dialog and loads the server's captcha page with JavaScript on.
 * It also registers a bridge object under CAPTCHA_BRIDGE_NAME, and the parameter that bridge
 * receives goes to onSuccess on the main thread.
 */
package me.welrotix.ui.components

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import me.welrotix.net.ApiClient

/** 页面脚本调用 window.XinYuCaptcha.onResult(param) 交回验证结果 */
const val CAPTCHA_BRIDGE_NAME = "XinYuCaptcha"

/**
 * 人机验证弹窗：WebView 打开服务器的验证页，通过 [CaptchaJsBridge] 取回验证参数
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun VaptchaDialog(onSuccess: (String) -> Unit, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        AndroidView(
            modifier = Modifier.fillMaxWidth().height(360.dp),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    // Methods of an object added with addJavascriptInterface run on a WebView
                    // background thread, so the result is posted to the main looper before
                    // onSuccess runs.
                    val main = Handler(Looper.getMainLooper())
                    addJavascriptInterface(CaptchaJsBridge { param -> main.post { onSuccess(param) } }, CAPTCHA_BRIDGE_NAME)
                    loadUrl("${ApiClient.BASE_URL}/captcha.html")
                }
            },
        )
    }
}
