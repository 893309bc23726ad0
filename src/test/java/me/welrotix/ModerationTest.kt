/*
 * Tests for banning, role checks, the kicked and banned login flow, and user reports. They mix UI
 * steps with direct calls through the app's BanApi and ReportApi. api() turns a callback-style
 * call into a blocking (code, data) pair by pumping the main looper. Roles are granted by adding
 * ids to the stub's banAdmins and reportHandlers sets. tearDown disconnects the socket singleton
 * before closing the activity.
 */
package me.welrotix

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import me.welrotix.business.BanApi
import me.welrotix.business.ReportApi
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ModerationTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val server get() = TestBackend.server

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() {
        WebSocketManager.getInstance().disconnect()
        scenario?.close()
    }

    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Fires the node's OnClick semantics action directly instead of injecting a touch at its
     * position.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The i-th text field in the tree's order; the indices used below follow the screen's field
     * order.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /**
     * Returns what signIn returns, which the tests later pass as the token to API calls.
     */
    private fun start(user: StubServer.User): String =
        TestBackend.signIn(user).also { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** One API call through the app's client: (code, data). */
    private fun api(block: (ApiClient.ApiCallback) -> Unit): Pair<Int, JSONObject?> {
        var out: Pair<Int, JSONObject?>? = null
        block(object : ApiClient.ApiCallback {
            override fun onSuccess(data: JSONObject?) { out = 0 to data }
            override fun onError(code: Int, msg: String) { out = code to null }
        })
        // Up to 500 rounds of a 10 ms sleep and a main-looper idle, about 5 s in all, so callbacks
        // posted to the main thread can run. Rounds after out is set do nothing, and a call that
        // never answers fails at out!!.
        repeat(500) { if (out == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        return out!!
    }

    /**
     * newUser's first element is the user; adding its id to banAdmins grants the ban-admin role.
     */
    private fun admin() = TestBackend.newUser("admin").first.also { server.banAdmins.add(it.xinyuId) }

    private fun ban(target: StubServer.User, days: Int, reason: String) =
        api { BanApi.banUser(server.issueToken(admin()), target.xinyuId, days, reason, false, false, it) }

    @Test
    fun banAdmin_refusesBadFields_bans_andUnbans() {
        val admin = admin()
        val victim = TestBackend.newUser("victim").first
        start(admin)
        waitText("我"); click("我")
        waitText("封禁/解封用户"); click("封禁/解封用户")
        waitText("封禁管理")
        click("确认封禁")
        waitText("请输入对方新语号或邮箱")
        field(0).performTextInput(victim.xinyuId)
        // 36501 is one day over the 36500 upper bound that the error message states.
        field(1).performTextInput("36501")
        click("确认封禁")
        waitText("封禁天数需在 1-36500 之间")
        field(1).performTextClearance(); field(1).performTextInput("30")
        click("确认封禁")
        waitText("请填写封禁原因")
        field(2).performTextInput("发布广告")
        click("确认封禁")
        // The confirmation dialog's question ends in "吗？"; only that ending is matched.
        waitText("吗？", substring = true)
        click("确定")
        waitText("已封禁，", substring = true)
        // The 30-day ban is checked against 29 days so the time spent in the test cannot fail it.
        assertTrue(victim.bannedUntil > System.currentTimeMillis() + 29 * 86_400_000L)

        // The fourth field belongs to the unban part of the screen; it is given the email rather
        // than the id.
        field(3).performTextInput(victim.email)
        click("解封用户")
        waitText("已解封，共解除 1 条处罚记录")
        assertEquals(0L, victim.bannedUntil)
    }

    @Test
    fun permissionsAndServerChecks() {
        val admin = admin()
        val other = TestBackend.newUser().first
        server.reportHandlers.add(admin.xinyuId)
        val (at, ot) = server.issueToken(admin) to server.issueToken(other)
        // checkPerm answers with code 0 and data flags, admin for BanApi and handler for
        // ReportApi, for both the privileged and the plain token.
        assertEquals(true, api { BanApi.checkPerm(at, it) }.second!!.getBoolean("admin"))
        assertEquals(false, api { BanApi.checkPerm(ot, it) }.second!!.getBoolean("admin"))
        assertEquals(true, api { ReportApi.checkPerm(at, it) }.second!!.getBoolean("handler"))
        assertEquals(false, api { ReportApi.checkPerm(ot, it) }.second!!.getBoolean("handler"))
        // Each refused call is checked only by its code: a non-admin caller, 0 days, a blank
        // reason, an unknown target, and a report list asked for by a non-handler.
        assertEquals(4030, api { BanApi.banUser(ot, admin.xinyuId, 1, "x", false, false, it) }.first)
        assertEquals(4005, api { BanApi.banUser(at, other.xinyuId, 0, "x", false, false, it) }.first)
        assertEquals(4006, api { BanApi.banUser(at, other.xinyuId, 1, " ", false, false, it) }.first)
        assertEquals(4004, api { BanApi.banUser(at, "nobody", 1, "x", false, false, it) }.first)
        // Unbanning a user with no bans succeeds and reports zero lifted records.
        assertEquals(0, api { BanApi.unbanUser(at, other.xinyuId, it) }.second!!.getInt("lifted"))
        assertEquals(4030, api { ReportApi.list(ot, 0, 1, it) }.first)
    }

    @Test
    fun bannedAccount_isKicked_refused_andItsLoginShowsBanDetail() {
        val (victim, pw) = TestBackend.newUser("victim")
        val token = start(victim)
        waitText("通讯录")
        // home connects the socket
        rule.waitUntil(15_000) { WebSocketManager.getInstance().isConnected && server.online(victim.xinyuId) }
        // The ban comes from a separate admin through the API while the victim's socket is open,
        // so the app finds out from the server.
        ban(victim, 3, "刷屏广告")
        waitText("被踢出登录")
        // The victim's old token is now refused with 4031.
        assertEquals(4031, api { BanApi.checkPerm(token, it) }.first)
        click("重新登录")

        waitText("登录账号")
        field(0).performTextInput(victim.xinyuId)
        field(1).performTextInput(pw)
        // onNode requires exactly one toggleable node, and it is switched on before login.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        click("登录")
        // waitForIdle inside the condition lets the captcha dialog's window attach before
        // webView() searches the root views.
        rule.waitUntil(15_000) { rule.waitForIdle(); webView() != null }
        val bridge = shadowOf(webView()).getJavascriptInterface("XinYuCaptcha")
        // Calls the page's "XinYuCaptcha" JavaScript bridge by reflection with a token issued by
        // the stub, in place of a solved captcha.
        bridge.javaClass.getMethod("onResult", String::class.java).invoke(bridge, server.issueCaptcha())
        waitText("账号已被封禁")
        click("查看详情")
        waitText("账号封禁详细")
        waitText("封禁原因：刷屏广告")
        // Formats the ban end the same way the detail text shows it, in the default time zone.
        val expiry = java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(java.util.Date(victim.bannedUntil))
        waitText("禁止登录账号 3 天，您可以在 $expiry 后重新登录。")
        waitText("[禁止登录 3 天]")
        waitText("生效中")
    }

    @Test
    fun banCheckAtStart_showsKickedDialog() {
        val victim = TestBackend.newUser("victim").first
        // The ban exists before launch, so it is found at start rather than pushed over the
        // socket.
        ban(victim, 1, "违规")
        val token = start(victim)
        // the screens' own requests are refused meanwhile (silent logout); the kicked dialog still shows
        assertEquals(4031, api { BanApi.checkPerm(token, it) }.first)
        waitText("被踢出登录")
        click("重新登录")
        waitText("登录账号")
    }

    @Test
    fun reportUser_withEvidence() {
        val reporter = TestBackend.newUser("reporter").first
        val target = TestBackend.newUser("target").first
        val handler = TestBackend.newUser("handler").first.also { server.reportHandlers.add(it.xinyuId) }
        server.friendsOf(reporter.xinyuId).add(target.xinyuId)
        server.addMessage(target.xinyuId, reporter.xinyuId, null, "text", "转账给我")
        start(reporter)
        waitText("通讯录"); rule.onNodeWithText("通讯录").performClick()
        waitText(target.nickname); rule.onNodeWithText(target.nickname).performClick()
        waitText("转账给我"); rule.onNodeWithText("转账给我").performTouchInput { longClick() }
        waitText("举报"); rule.onNodeWithText("举报").performClick()
        waitText("被举报账号：${target.nickname}")
        click("提交举报")
        waitText("请选择违规类型")
        click("网络交易诈骗")
        click("提交举报")
        waitText("请填写举报原因")
        field(0).performTextInput("冒充客服骗钱")
        click("提交举报")
        waitText("确认提交举报？")
        click("确定提交")
        waitText("举报已提交")

        val item = api { ReportApi.list(server.issueToken(handler), 0, 1, it) }.second!!.getJSONArray("items")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("reporterId") == reporter.xinyuId } }
        assertEquals(target.xinyuId, item.getString("targetId"))
        assertEquals("网络交易诈骗", item.getString("reportType"))
        assertTrue(item.getString("evidence").contains("转账给我"))
    }

    @Test
    fun reportHandler_tabsPages_claimsAndResolves() {
        val handler = TestBackend.newUser("handler").first.also { server.reportHandlers.add(it.xinyuId) }
        val target = TestBackend.newUser("target").first
        val rt = server.issueToken(TestBackend.newUser("reporter").first)
        val pending = api { ReportApi.list(server.issueToken(handler), 0, 1, it) }.second!!.getInt("total")
        // fill the pending tab to exactly two pages
        repeat(29 - pending) { i -> api { ReportApi.submit(rt, target.xinyuId, "其他", "原因$i", "", it) } }
        val ev = "[{\"msgId\":1,\"msgType\":\"text\",\"content\":\"证据一\"}]"
        // The evidence holds one text message. Submitted last, this report is the newest and is
        // expected on page 1.
        api { ReportApi.submit(rt, target.xinyuId, "其他", "最新举报", ev, it) }
        start(handler)
        waitText("我"); click("我")
        waitText("用户举报管理"); click("用户举报管理")
        waitText("第 1 / 2 页（共 30 条）")
        rule.onNodeWithText("处理中").assertExists()
        rule.onNodeWithText("已处理").assertExists()
        click("下一页")
        waitText("第 2 / 2 页（共 30 条）")
        waitGone("举报具体原因：最新举报")   // page 2's cards shown
        click("上一页")
        waitText("举报具体原因：最新举报")
        // Opening the report claims it, which the "处理中" check below confirms.
        click("举报具体原因：最新举报")

        waitText("证据一")
        // The list screen's title is gone once the detail screen replaces it.
        waitGone("用户举报管理")
        waitText("处理中")   // claimed
        click("确定")
        waitText("请选择判定结果")
        click("已违规")
        click("网络诈骗类")
        click("确定")
        waitText("确认处理结果")
        // The confirm dialog adds a second "确定"; the last node is the dialog's button.
        rule.onAllNodesWithText("确定").onLast().performSemanticsAction(SemanticsActions.OnClick)
        // The resolved report leaves the pending tab, so the total drops from 30 to 29.
        waitText("第 1 / 2 页（共 29 条）")   // back on the pending tab, its answer shown
        // The first "已处理" node is taken as the tab label.
        rule.onAllNodesWithText("已处理").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitText(handler.xinyuId)
        waitText("举报具体原因：最新举报")
        // The "已违规" verdict also banned the target on the server.
        assertTrue(target.bannedUntil > System.currentTimeMillis())
    }

    /** The captcha WebView in the dialog window (found among the root views). */
    private fun webView(): WebView? {
        // WindowManagerGlobal is a hidden platform class reached by reflection; its mViews list
        // holds the root view of every window, including dialogs.
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        // Depth-first search that returns the first WebView found under v, or null.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return ReflectionHelpers.getField<List<View>>(global, "mViews").firstNotNullOfOrNull { find(it) }
    }
}
