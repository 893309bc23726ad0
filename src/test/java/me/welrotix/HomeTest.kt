package me.welrotix

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.JPushInterface
import me.welrotix.business.WebSocketManager
import me.welrotix.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    companion object {
        // XinYuApp loads ApiClient before the rules run: the server address must be set first.
        @BeforeClass @JvmStatic fun startServer() { TestBackend.server }
    }

    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private var app: ActivityScenario<MainActivity>? = null
    private fun launch() { app = ActivityScenario.launch(MainActivity::class.java) }

    @After fun close() {
        app?.close()
        WebSocketManager.getInstance().disconnect()
    }

    private fun seen(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun home_connectsSocketAndBindsPushId() {
        val (me, _) = TestBackend.newUser("alice")
        TestBackend.signIn(me)
        launch()
        rule.waitUntil(10_000) { TestBackend.server.pushIds[me.xinyuId] != null && TestBackend.server.online(me.xinyuId) }
        val regId = JPushInterface.getRegistrationID(ApplicationProvider.getApplicationContext())
        assertEquals(regId, TestBackend.server.pushIds[me.xinyuId])
    }

    @Test
    fun conversationList_loadsAndRefreshesOnSocketEvent() {
        val s = TestBackend.server
        val (me, _) = TestBackend.newUser("alice")
        val (bob, _) = TestBackend.newUser("bob")
        s.friendsOf(me.xinyuId).add(bob.xinyuId); s.friendsOf(bob.xinyuId).add(me.xinyuId)
        s.addMessage(bob.xinyuId, me.xinyuId, null, "text", "早上好")
        val group = s.createGroup(bob.xinyuId, "读书会")
        group.members[me.xinyuId] = 0L
        s.addMessage(bob.xinyuId, null, group.groupNo, "image", "/uploads/x.png")
        TestBackend.signIn(me)
        launch()
        rule.waitUntil(10_000) { seen(bob.nickname) && seen("读书会") }
        rule.onNodeWithText("早上好").assertExists()
        rule.onNodeWithText("[图片]").assertExists()
        rule.waitUntil(10_000) { s.online(me.xinyuId) }
        // a new message arrives over the socket: the list reloads with it and two unread
        val m = s.addMessage(bob.xinyuId, me.xinyuId, null, "text", "在吗")
        s.push(me.xinyuId, m.toJson().put("type", "chat"))
        rule.waitUntil(10_000) { seen("在吗") }
        rule.onNodeWithText("2").assertExists()
    }

    @Test
    fun plusMenu_showsItemsAndOpensMyQr() {
        val (me, _) = TestBackend.newUser("alice")
        TestBackend.signIn(me)
        launch()
        rule.waitUntil(10_000) { seen("暂无会话，快去添加好友吧") }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("创建群聊").assertExists()
        rule.onNodeWithText("添加朋友").assertExists()
        rule.onNodeWithText("我的二维码").performClick()
        rule.waitUntil(10_000) { seen("扫一扫上面的二维码，加我为好友") }
        rule.onNodeWithText("新语号：${me.xinyuId}").assertExists()
        rule.waitUntil(10_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("我的二维码")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
