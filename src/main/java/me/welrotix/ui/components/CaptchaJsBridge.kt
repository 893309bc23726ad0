/*
 * Hands the captcha verify string from page script to a Kotlin callback.
 */
package me.welrotix.ui.components

import android.webkit.JavascriptInterface

/** JavaScript → Kotlin 验证码回调 */
internal class CaptchaJsBridge(private val onResult: (String) -> Unit) {
    @JavascriptInterface
    fun onResult(captchaVerifyParam: String) {
        onResult.invoke(captchaVerifyParam)
    }
}
