/*
 * Drives the login, registration, password-reset and legal-page flows through MainActivity's
 * Compose UI under Robolectric, against TestBackend, which an outer rule sets up. It also checks
 * FormValidator rules directly. Helpers wait on visible text, fill text fields by their order on
 * screen, and pass the captcha by reaching the dialog's WebView through the window manager and
 * calling its JavaScript bridge. Success is judged by the token SessionManager stores, by what the
 * server records, and by which texts appear or vanish.
 */
package me.welrotix

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import me.welrotix.business.FormValidator
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    /**
     * Rule order 0 wraps order 1, so the backend is set up before the activity starts and torn
     * down after it.
     */
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val server get() = TestBackend.server
    /** A login reaches home, which connects the socket. */
    @After fun tearDown() = WebSocketManager.getInstance().disconnect()
    /** The stored token, once the answers posted to the main looper have run. */
    private fun token(): String? {
        ShadowLooper.idleMainLooper()
        return SessionManager(ApplicationProvider.getApplicationContext()).getToken()
    }

    /**
     * Polls for up to 15 seconds and throws if the text never shows; substring lets a partial
     * match count.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks through the semantics action: the small test screen leaves lower buttons off-screen. */
    private fun click(text: String) { waitText(text); rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }

    /**
     * The i-th value goes into the i-th node with a set-text action, so values must follow the
     * fields' order on screen. Fields without a value are left untouched.
     */
    private fun type(vararg values: String) =
        values.forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextInput(v) }

    /**
     * Depth-first search that returns the first WebView under v, or null.
     */
    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }

    /** Does what the captcha page's button does: hands a fresh token to the WebView's bridge. */
    private fun passCaptcha() {
        var web: WebView? = null
        rule.waitUntil(15_000) {
            // the dialog's window is laid out (and its WebView made) once the clock moves on
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // The compose rule sees only the activity's content. The global window list is
            // therefore read by reflection to reach views in other windows, such as the dialog's.
            val windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            web = ReflectionHelpers.getField<List<View>>(windows, "mViews").firstNotNullOfOrNull(::findWebView)
            web != null
        }
        val bridge = shadowOf(web!!).getJavascriptInterface("XinYuCaptcha")
        // The bridge's class isn't referenced in this test, so its onResult method is looked up by
        // name and parameter type.
        bridge.javaClass.getMethod("onResult", String::class.java).invoke(bridge, server.issueCaptcha())
    }

    /**
     * Gives a new numeric string on each call. For example, nanoTime 1,234,567,890,123 gives
     * 7,890,123 + 10,000,000 = 17890123, so runs are unlikely to reuse an address.
     */
    private fun qq() = (10_000_000 + System.nanoTime() % 80_000_000).toString()

    @Test
    fun login_withCaptcha_storesSessionAndLeavesLogin() {
        val (me, pw) = TestBackend.newUser("alice")
        type(me.xinyuId, pw)
        // onNode needs exactly one toggleable node, the agreement checkbox, which must be ticked
        // before login goes on.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        click("登录")
        passCaptcha()
        // The token is stored only after the login reply is handled on the main looper, which
        // token() idles.
        rule.waitUntil(15_000) { token() != null }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("登录账号").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun login_emptyOrBadFields_showErrors() {
        click("登录")
        // Pressing login with nothing filled in and the agreement unticked must bring up the
        // agreement notice.
        waitText("请先阅读并同意服务协议和隐私政策")
        // placeholder and error read alike: both show now
        assertEquals(2, rule.onAllNodesWithText("请输入新语号/邮箱号").fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText("请输入密码").fetchSemanticsNodes().size)

        val (me, _) = TestBackend.newUser("bob")
        // Logs in by email with a wrong password. After the captcha the error text must show and
        // no token must be stored.
        type(me.email, "Wrong1234")
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        click("登录")
        passCaptcha()
        waitText("账号或密码错误")
        assertNull(token())
    }

    @Test
    fun register_threeSteps_endLoggedIn() {
        val qq = qq()
        click("注册账号")
        waitText("通过QQ邮箱注册")
        type(qq)
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        click("继续")
        passCaptcha()
        waitText("输入邮箱验证码")
        // The code sent to the address is read from the server's mailbox map; getValue throws if
        // no code was sent.
        type(server.mailbox.getValue("$qq@qq.com"))
        click("下一步")
        waitText("完善资料")
        type("Secret123", "Secret123")
        click("确定")
        rule.waitUntil(15_000) { token() != null }
        assertEquals("$qq@qq.com", server.findUser(qq + "@qq.com").email)
    }

    @Test
    fun register_sendLimitReached_shows4320Dialog() {
        val qq = qq()
        val json = "application/json".toMediaType()
        // Five send-code requests for the same address go straight to the server, each with its
        // own captcha, before the app sends its own request.
        repeat(5) {
            val body = JSONObject().put("email", "$qq@qq.com").put("captcha", server.issueCaptcha()).toString()
            OkHttpClient().newCall(Request.Builder().url(server.url() + "/api/auth/register/send-code")
                .post(body.toRequestBody(json)).build()).execute().close()
        }
        click("注册账号")
        waitText("通过QQ邮箱注册")
        type(qq)
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        click("继续")
        passCaptcha()
        // The app's request is then refused, and the dialog must appear and close on its button.
        waitText("检测到异常注册行为")
        click("我知道了")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("检测到异常注册行为").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun forgotPassword_threeSteps_backToLogin() {
        val (me, _) = TestBackend.newUser("carol")
        click("忘记密码")
        waitText("下一步")
        type(me.xinyuId)
        click("下一步")
        passCaptcha()
        // The verification step shows the address masked, so only the visible tail is matched.
        waitText("****@qq.com", substring = true)
        type(server.mailbox.getValue(me.email))
        click("确定")
        waitText("更改新密码")
        type("NewPassw0rd", "NewPassw0rd")
        click("确认更改")
        waitText("登录账号")
        // The user record returned by newUser must now hold the new password.
        assertEquals("NewPassw0rd", me.password)
    }

    @Test
    fun agreementAndPrivacy_openFromLoginAndRegister() {
        click("《用户协议》")
        waitText("新语用户服务协议")
        rule.onNodeWithText("第一条 协议的接受").assertExists()
        rule.onAllNodes(hasContentDescription("返回"))[0].performSemanticsAction(SemanticsActions.OnClick)
        click("《社区规范》")
        waitText("新语隐私政策")
        rule.onAllNodes(hasContentDescription("返回"))[0].performSemanticsAction(SemanticsActions.OnClick)
        click("注册账号")
        waitText("通过QQ邮箱注册")
        click("《用户协议》")
        waitText("新语用户服务协议")
    }

    @Test
    fun formValidator_rules() {
        assertNull(FormValidator.validateQQ("12345"))
        // A leading zero is rejected even at five digits, while 12345 passes.
        assertNotNull(FormValidator.validateQQ("01234"))
        assertNotNull(FormValidator.validateQQ("1234"))
        // 012345 passes and the five-digit 12345 fails, so a leading zero counts as part of the
        // code.
        assertNull(FormValidator.validateCode("012345"))
        assertNotNull(FormValidator.validateCode("12345"))
        assertNull(FormValidator.validateNewPassword("Abcdefg1"))
        assertNotNull(FormValidator.validateNewPassword("Abcdef1"))      // 7 characters
        assertNotNull(FormValidator.validateNewPassword("abcdefg1"))     // no upper-case letter
        assertNotNull(FormValidator.validateNewPassword("Abcdefgh"))     // no digit
        assertNotNull(FormValidator.validateConfirmPassword("Abcdefg1", "Abcdefg2"))
        assertNotNull(FormValidator.validateAccount(" "))
    }
}
