package me.welrotix

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import me.welrotix.business.SessionManager
import me.welrotix.stub.StubServer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** One stand-in server for the whole test run; the app is pointed at it before it starts. */
object TestBackend {
    val server: StubServer by lazy {
        // The build reserves the port and sets xinyu.server before the app is first created.
        StubServer().also { it.start(Integer.getInteger("xinyu.stubPort", 0)) }
    }
    private var count = 0

    /** A fresh account: (user, password). */
    fun newUser(nickname: String = "user"): Pair<StubServer.User, String> {
        val n = synchronized(this) { ++count }
        return server.createUser("${900000 + n}@qq.com", "Passw0rd$n", "$nickname$n") to "Passw0rd$n"
    }

    /** Stores a session for [user], as a login would; launch MainActivity after it to start at home. */
    fun signIn(user: StubServer.User): String {
        val token = server.issueToken(user)
        SessionManager(ApplicationProvider.getApplicationContext()).saveLoginResult(token, user.toJson())
        return token
    }

    /** What another client does: a call to the stand-in server as [user]. */
    fun api(user: StubServer.User, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(server.url() + path)
            .header("Authorization", "Bearer " + server.issueToken(user))
        if (body != null) req.post(body.toString().toRequestBody("application/json".toMediaType()))
        return OkHttpClient().newCall(req.build()).execute().use { JSONObject(it.body!!.string()) }
    }

    /** The handshake of another client's raw WebSocket as [user]. */
    fun socketRequest(user: StubServer.User): Request = Request.Builder().url(server.url().replace("http", "ws") + "/ws")
        .header("Authorization", "Bearer " + server.issueToken(user)).build()

    /**
     * Opens a chat by [open] and types [text] while the stand-in answers nothing, so its first page is
     * still on its way; then sends it once the page is served but before the main thread handles it.
     */
    fun sendBeforeTheFirstPageIsHandled(rule: ComposeTestRule, text: String, open: () -> Unit) {
        lateinit var sendClick: () -> Boolean
        synchronized(server) {
            open()
            rule.waitUntil(15_000) { rule.onAllNodesWithText("发送", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasSetTextAction()).performTextInput(text)
            sendClick = rule.onNodeWithText("发送").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        }
        Thread.sleep(500)
        sendClick()
    }

    /** Starts the server before the activity rule launches the app. */
    class Rule : ExternalResource() {
        override fun before() {
            server
            androidx.test.espresso.IdlingPolicies.setMasterPolicyTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        }

        // Compose's AndroidUiDispatcher.Main lives once per JVM. A dispatch it posted as the test ends would be
        // dropped with the main looper's queue, leaving it (and the global snapshot's apply loop) stalled for every
        // later test; running the queue while the looper lives lets that callback run.
        override fun after() {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }
}
