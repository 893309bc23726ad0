/*
 * UI tests for the profile tab, run with Robolectric and Compose. Each test makes a new account
 * through TestBackend and uses HomeApp to start the app signed in as that account. It then opens
 * the tab, works its controls, and checks both the screen and what the change left behind. That
 * can be the user or group records on TestBackend's shared server, the user's online state, the
 * session SessionManager stores, or ThemeManager's mode. Results for the picker and scanner are
 * given to app.answer as Intents after waitForIdle.
 */
package me.welrotix

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import me.welrotix.business.SessionManager
import me.welrotix.stub.StubServer
import me.welrotix.ui.theme.ThemeManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    companion object {
        // the Me tab's lower rows lie below Robolectric's default screen
        const val TALL = "w360dp-h780dp"
    }

    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own HomeApp, which close()
     * shuts afterwards.
     */
    private val app = HomeApp(rule)
    /**
     * TestBackend's server is created lazily once for the whole run, so records from earlier tests
     * remain; each test checks only the users it made.
     */
    private val s get() = TestBackend.server

    @After fun close() = app.close()

    /**
     * newUser appends a running count, so the nickname (alice1, alice2 and so on) and email differ
     * per test. The wait ends when the line with this user's Xinyu id shows.
     */
    private fun openMe(): StubServer.User {
        val (me, _) = TestBackend.newUser("alice")
        app.start(me)
        app.click("我")
        app.waitFor("新语号：${me.xinyuId}")
        return me
    }

    @Test
    fun meTab_changesNickname() {
        val me = openMe()
        rule.onNodeWithContentDescription("编辑昵称").performClick()
        app.waitFor("修改昵称")
        // The input is padded with spaces, and the final assertion expects the server's record to
        // hold the name without them.
        rule.onNode(hasSetTextAction()).performTextReplacement("  小爱  ")
        app.click("保存")
        app.waitFor("昵称已更新")
        app.waitFor("小爱")
        assertEquals("小爱", s.users[me.xinyuId]!!.nickname)
    }

    @Test
    fun meTab_emptyNicknameIsRefused() {
        val me = openMe()
        rule.onNodeWithContentDescription("编辑昵称").performClick()
        // A name of only spaces counts as empty, so the server record must keep the nickname
        // newUser gave.
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        app.click("保存")
        app.waitFor("昵称不能为空")
        assertEquals(me.nickname, s.users[me.xinyuId]!!.nickname)
    }

    @Test @Config(qualifiers = TALL)
    fun meTab_setsThemeMode() {
        openMe()
        app.click("外观")
        app.click("暗色模式")
        // Waits for both the stored mode and the option's label to disappear, so the picker has
        // closed before it is opened again.
        rule.waitUntil(15_000) { ThemeManager.mode == "dark" && !app.seen("暗色模式") }
        app.click("外观")
        app.click("跟随系统")
        rule.waitUntil(15_000) { ThemeManager.mode == "system" }
    }

    @Test
    fun meTab_showsMyQr() {
        val me = openMe()
        app.click("我的二维码")
        app.waitFor("扫一扫上面的二维码，加我为好友")
        rule.onNodeWithText("新语号：${me.xinyuId}").assertExists()
        // The image node has the same description as the menu entry clicked above, and it is
        // polled for separately from the text.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("我的二维码")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun meTab_showsTheDefaultAvatar() {
        openMe()
        val spot = rule.onNodeWithContentDescription("头像").fetchSemanticsNode().boundsInWindow.center
        // the stand-in's default avatar is solid grey; one that fails to decode leaves the spot blank
        rule.waitUntil(15_000) { app.drawScreen().getPixel(spot.x.toInt(), spot.y.toInt()) == 0xFF9E9E9E.toInt() }
    }

    @Test
    fun meTab_changesAvatarFromGallery() {
        val me = openMe()
        // a picked file that is gone when it is read
        rule.onNodeWithContentDescription("头像").performClick()
        rule.waitForIdle()
        // The temp file is deleted as soon as it is made, so its Uri names nothing and reading it
        // must fail.
        app.answer(Intent().setData(Uri.fromFile(File.createTempFile("gone", ".png").apply { delete() })))
        app.waitFor("图片读取失败")
        // These four bytes are not a valid PNG, but the test still expects the upload to be
        // accepted.
        val png = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        rule.onNodeWithContentDescription("头像").performClick()
        rule.waitForIdle()
        app.answer(Intent().setData(Uri.fromFile(png)))
        app.waitFor("头像已更新")
        val url = s.users[me.xinyuId]!!.avatarUrl
        assertTrue(url.startsWith("/uploads/avatars/"))
        // A new SessionManager reads what is stored, so this shows the app saved the server's new
        // avatar URL locally, not only on screen.
        assertEquals(url, SessionManager(ApplicationProvider.getApplicationContext()).currentUser!!.avatarUrl)
    }

    @Test
    fun meTab_scanShowsOtherText() {
        openMe()
        app.click("扫一扫")
        rule.waitForIdle()
        // Plain text is neither a group code nor a link, so it is shown in a result dialog.
        // Closing the dialog must return to the tab, which is checked by its log-out row
        // appearing.
        app.answer(Intent().putExtra("SCAN_RESULT", "一段普通文字"))
        app.waitFor("扫描结果")
        rule.onNodeWithText("一段普通文字").assertExists()
        app.click("关闭")
        app.waitFor("退出登录")
    }

    @Test
    fun meTab_scanGroupCodeJoinsAndOpensTheChat_linkOpensTheWebView() {
        val owner = TestBackend.newUser("owner").first
        // The group belongs to another user, so only the scan can make the current user a member.
        val group = s.createGroup(owner.xinyuId, "扫码群")
        val me = openMe()
        app.click("扫一扫")
        rule.waitForIdle()
        app.answer(Intent().putExtra("SCAN_RESULT", "xinyu://group/${group.groupNo}"))
        app.waitFor("扫码群")
        app.waitFor("发送")
        assertTrue(group.members.containsKey(me.xinyuId))
        rule.onNodeWithContentDescription("返回").performClick()
        app.waitFor("扫一扫")
        app.click("扫一扫")
        rule.waitForIdle()
        app.answer(Intent().putExtra("SCAN_RESULT", "https://www.app.example/help"))
        app.waitFor("https://www.app.example/help")
    }

    @Test @Config(qualifiers = TALL)
    fun meTab_logOutReturnsToLogin() {
        val me = openMe()
        // Waits until the server sees the user online, so the offline check after logging out
        // shows that logging out closed the socket.
        rule.waitUntil(15_000) { s.online(me.xinyuId) }
        app.click("退出登录")
        app.waitFor("登录账号")
        assertNull(SessionManager(ApplicationProvider.getApplicationContext()).token)
        rule.waitUntil(15_000) { !s.online(me.xinyuId) }
    }
}
