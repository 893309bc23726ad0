/*
 * Each test stores a session for a new user with TestBackend.signIn before launching MainActivity,
 * so the app opens at home. It then changes that user's standing on the shared server: the token
 * is revoked, a ban is pushed over the socket, a ban time is set, or the minimum version is
 * raised. It fires fetchMe with callbacks that do nothing, so only ApiClient's app-wide handling
 * can react. The checks are the dialog shown, the login screen after it and a cleared stored
 * token. tearDown closes the activity, drops the socket and restores the version limit, because
 * the server and the socket manager outlive each test.
 */
package me.welrotix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import me.welrotix.business.AuthApi
import me.welrotix.business.SessionManager
import me.welrotix.business.WebSocketManager
import me.welrotix.net.ApiClient
import me.welrotix.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The app-wide answers to 401, the socket's ban_event, 403 with 4031 and 403 with 4340. */
@RunWith(RobolectricTestRunner::class)
class SessionEventsTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    private val server get() = TestBackend.server
    /** The stored token, once the answers posted to the main looper have run. */
    private fun token(): String? {
        ShadowLooper.idleMainLooper()
        return SessionManager(ApplicationProvider.getApplicationContext()).getToken()
    }
    private fun waitText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text, then invokes its click action directly from the semantics tree.
     */
    private fun click(text: String) { waitText(text); rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }

    /** A request any screen makes; its answer goes through ApiClient's session handling. */
    private fun fetchMe(token: String) = AuthApi.fetchMe(token, object : ApiClient.ApiCallback {
        override fun onSuccess(data: JSONObject?) {}
        override fun onError(code: Int, msg: String) {}
    })

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun startSignedIn(): Pair<StubServer.User, String> {
        val (me, _) = TestBackend.newUser("eve")
        val token = TestBackend.signIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
        return me to token
    }

    @After fun tearDown() {
        scenario?.close()   // AppNavigation's listeners are static: let them go with the activity
        WebSocketManager.getInstance().disconnect()
        server.minVersion = ""
    }

    @Test
    fun unauthorized_showsReloginDialog_thenLogin() {
        val (_, token) = startSignedIn()
        // Removing the token from the server's table makes the next request made with it
        // unauthorized.
        server.tokens.remove(token)
        fetchMe(token)
        waitText("登录已失效")
        click("重新登录")
        waitText("登录账号")
        assertNull(token())
    }

    @Test
    fun banEvent_showsKickedDialog_thenLogin() {
        val (me, _) = startSignedIn()
        // home connects the socket
        rule.waitUntil(15_000) { WebSocketManager.getInstance().isConnected && server.online(me.xinyuId) }
        server.push(me.xinyuId, JSONObject().put("type", "ban_event"))
        waitText("被踢出登录")
        click("重新登录")
        waitText("登录账号")
        assertNull(token())
    }

    @Test
    fun banned403_logsOutSilently() {
        val (me, token) = startSignedIn()
        // Sets a ban that ends a minute from now, so it is still in force while the test runs.
        me.bannedUntil = System.currentTimeMillis() + 60_000
        fetchMe(token)
        waitText("登录账号")
        assertNull(token())
        // Unlike the other cases, no relogin button may appear here.
        assertTrue(rule.onAllNodesWithText("重新登录").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun oldClient403_showsNewVersionDialog() {
        val (_, token) = startSignedIn()
        // Sets a minimum version that the test expects the app's own version to fall below.
        server.minVersion = "99.0.0"
        fetchMe(token)
        waitText("发现新版本")
        rule.onNodeWithText("退出应用").assertExists()
        click("重新登录")
        waitText("登录账号")
        assertNull(token())
    }
}
