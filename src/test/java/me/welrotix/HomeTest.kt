/*
 * Robolectric tests for the home screen after sign-in: socket connection and push-id binding, the
 * conversation list and its live refresh, and the plus menu. HomeApp bundles sign-in, launch, text
 * waits, clicks, screenshots and activity-result answers around one ComposeTestRule, for the test
 * classes of home, contacts and the Me tab. drawWindow renders an activity's decor view into a
 * bitmap. start must come before drawScreen or answer, since those dereference the scenario with
 * !!.
 */
package me.welrotix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** [activity]'s window as it is drawn now. */
fun drawWindow(activity: Activity): Bitmap {
    val root = activity.window.decorView
    // The bitmap takes the decor view's current size; Bitmap.createBitmap throws if that width or
    // height is zero, as before layout.
    return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
}

/** The app started at home for a signed-in user, as the tests of home, contacts and the Me tab use it. */
class HomeApp(private val rule: ComposeTestRule) {
    /**
     * Null until start(); close() tolerates that, while drawScreen and answer do not.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    fun start(user: StubServer.User) {
        TestBackend.signIn(user)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Closes the app (its images stop loading) and the socket. */
    fun close() {
        scenario?.close()
        // The socket belongs to a singleton, not to the activity, so closing the scenario alone
        // would leave it connected.
        WebSocketManager.getInstance().disconnect()
    }

    fun seen(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(15_000) { seen(text, substring) }

    fun click(text: String) { waitFor(text); rule.onNodeWithText(text).performClick() }

    /** The window as it is drawn now. */
    fun drawScreen(): Bitmap {
        lateinit var shot: Bitmap
        // onActivity runs the block on the main thread before returning, so shot is assigned by
        // the time it is read.
        scenario!!.onActivity { shot = drawWindow(it) }
        return shot
    }

    /** Answers the activity the app started for a result (scanner, gallery), as the device would. */
    fun answer(result: Intent) = scenario!!.onActivity {
        val shadow = shadowOf(it)
        // Robolectric records activities started for a result; the next recorded request gets
        // RESULT_OK with the given intent, as if the user had picked something.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * Property initializers run in order, so rule already exists when HomeApp receives it.
     */
    private val app = HomeApp(rule)
    private val s get() = TestBackend.server

    @After fun close() = app.close()

    @Test
    fun home_connectsSocketAndBindsPushId() {
        val (me, _) = TestBackend.newUser("alice")
        app.start(me)
        // Both the push id binding and the socket must be done before the check, since home does
        // them independently.
        rule.waitUntil(15_000) { s.pushIds[me.xinyuId] != null && s.online(me.xinyuId) }
        // The bound id must be the one JPush reports for this application context.
        assertEquals(JPushInterface.getRegistrationID(ApplicationProvider.getApplicationContext()), s.pushIds[me.xinyuId])
    }

    @Test
    fun conversationList_loadsAndRefreshesOnSocketEvent() {
        val (me, _) = TestBackend.newUser("alice")
        val (bob, _) = TestBackend.newUser("bob")
        s.addMessage(bob.xinyuId, me.xinyuId, null, "text", "早上好")
        val group = s.createGroup(bob.xinyuId, "读书会")
        group.members[me.xinyuId] = 0L
        // An image message's content is a path, and the list shows it as the "[图片]" preview
        // checked below.
        s.addMessage(bob.xinyuId, null, group.groupNo, "image", "/uploads/x.png")
        app.start(me)
        rule.waitUntil(15_000) { app.seen(bob.nickname) && app.seen("读书会") }
        rule.onNodeWithText("早上好").assertExists()
        rule.onNodeWithText("[图片]").assertExists()
        // The push below only reaches the app once the server sees the user online.
        rule.waitUntil(15_000) { s.online(me.xinyuId) }
        // a new message arrives over the socket: the list reloads with it and two unread
        val m = s.addMessage(bob.xinyuId, me.xinyuId, null, "text", "在吗")
        // The server's push is the stored message's JSON marked with type "chat", as a live
        // message would arrive.
        s.push(me.xinyuId, m.toJson().put("type", "chat"))
        app.waitFor("在吗")
        rule.onNodeWithText("2").assertExists()
        // opening a conversation: the chat, then back, the group chat
        app.click("在吗"); app.waitFor("发送")
        // Back returns from the one-to-one chat to the home list.
        androidx.test.espresso.Espresso.pressBack()
        app.click("读书会")
        // The group chat is recognised by its "群设置" button, which the one-to-one chat is not shown
        // to have.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("群设置").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun plusMenu_showsItemsAndOpensMyQr() {
        val (me, _) = TestBackend.newUser("alice")
        app.start(me)
        // The empty-list text shows home has loaded before the menu is opened.
        app.waitFor("暂无会话，快去添加好友吧")
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("创建群聊").assertExists()
        rule.onNodeWithText("添加朋友").assertExists()
        app.click("我的二维码")
        app.waitFor("扫一扫上面的二维码，加我为好友")
    }
}
