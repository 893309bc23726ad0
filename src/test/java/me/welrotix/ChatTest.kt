/*
 * Drives the chat screen end to end under Robolectric against the stub backend. Each test seeds
 * two mutual friends, signs one in, launches MainActivity and walks to their chat, while the other
 * user holds a raw OkHttp socket whose JSON frames collect in peerInbox. Assertions read three
 * sources: nodes on screen, the stub server's recorded state (messages, read marks, handshakes,
 * friend sets), and what the peer's socket received. Waits poll with a time limit because socket
 * and upload callbacks land asynchronously. tearDown closes the activity and both sockets, then
 * waits for the server to see the user offline before the next test connects.
 */
package me.welrotix

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import java.util.concurrent.CopyOnWriteArrayList
import me.welrotix.business.ReportTargetHolder
import me.welrotix.business.WebSocketManager
import me.welrotix.stub.StubServer
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    /**
     * The empty rule launches no activity itself; openChat launches MainActivity through
     * ActivityScenario, and the rule queries that activity's compose content.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * A getter, so each use reads TestBackend.server at that moment rather than a value captured
     * when the test instance was built, before any rule ran.
     */
    private val server get() = TestBackend.server
    private lateinit var me: StubServer.User
    private lateinit var peer: StubServer.User
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var peerSocket: WebSocket? = null
    /** What the peer's own socket (a raw client) receives. */
    private val peerInbox = CopyOnWriteArrayList<JSONObject>()

    /** Two friends; I am signed in and home connects my socket, the peer listens on a raw socket; the chat is open. */
    private fun openChat(seed: StubServer.() -> Unit = {}) {
        me = TestBackend.newUser("alice").first
        peer = TestBackend.newUser("bob").first
        server.friendsOf(me.xinyuId).add(peer.xinyuId)
        server.friendsOf(peer.xinyuId).add(me.xinyuId)
        // The seed block runs after the friendship exists but before sign-in and launch, so seeded
        // messages are already server history when the chat loads its first page.
        server.seed()
        TestBackend.signIn(me)
        peerSocket = OkHttpClient().newWebSocket(TestBackend.socketRequest(peer), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { peerInbox += JSONObject(text) }
        })
        scenario = ActivityScenario.launch(MainActivity::class.java)
        reopen()
        // the home screen connects my socket
        rule.waitUntil(15_000) { server.online(peer.xinyuId) && server.online(me.xinyuId) && WebSocketManager.getInstance().isConnected }
    }

    /**
     * Walks 通讯录 → the peer's row → chat, waiting for each target before clicking; the chat counts
     * as open once 发送 shows. Also used after back() to prove state survives leaving and
     * re-entering.
     */
    private fun reopen() {
        waitText("通讯录")
        rule.onNodeWithText("通讯录").performClick()
        waitText(peer.nickname)
        rule.onNodeWithText(peer.nickname).performClick()
        waitText("发送")
    }

    private fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }

    /**
     * Polls until "any node contains text" (substring match) equals !gone: gone = false waits for
     * it to appear, gone = true for every match to vanish. Example: waitText("发送中", gone = true)
     * returns once no bubble carries the pending marker.
     */
    private fun waitText(text: String, gone: Boolean = false, timeout: Long = 15_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() == gone }

    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    /**
     * Types into the one editable node, taps 发送, then waits for the bubble and afterwards for its
     * 发送中 marker to disappear; the tests take that second wait as the server having acknowledged
     * the message.
     */
    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("发送").performClick()
        waitText(text)
        waitText("发送中", gone = true)
    }

    /** Long-presses the first of [texts], selects the rest in multi-select, and forwards them in [mode]. */
    private fun selectAndForward(mode: String, vararg texts: String) {
        longPress(texts[0])
        waitText("多选")
        rule.onNodeWithText("多选").performClick()
        texts.drop(1).forEach { rule.onNodeWithText(it).performClick() }
        waitText("已选 ${texts.size} 条")
        rule.onNodeWithText("转发").performClick()
        rule.onNodeWithText(mode).performClick()
    }

    /** In the forward picker: the peer, then 确定. */
    private fun sendToPeer() {
        waitText(peer.nickname)
        rule.onNodeWithText(peer.nickname).performClick()
        rule.onNodeWithText("确定").performClick()
    }

    @After fun tearDown() {
        scenario.close()
        WebSocketManager.getInstance().disconnect()
        peerSocket?.close(1000, null)
        // let the closed socket's last callback land before the next test connects again
        repeat(100) { if (server.online(me.xinyuId)) Thread.sleep(50) }
        // The loop above sleeps at most 100 × 50 ms = 5 s, and stops sleeping once the server
        // reports the user offline; this half second is a fixed margin on top.
        Thread.sleep(500)
    }

    @Test fun history_loadsNewestThenOlderPages() {
        // Sixty messages alternate senders: even i goes from me to the peer, odd i from the peer
        // to me. So m60 is the newest and is mine, and m59 is the peer's last.
        openChat { for (i in 1..60) addMessage(if (i % 2 == 0) me.xinyuId else peer.xinyuId, if (i % 2 == 0) peer.xinyuId else me.xinyuId, null, "text", "m$i") }
        waitText("m60")
        assertTrue(rule.onAllNodesWithText("m1").fetchSemanticsNodes().isEmpty())
        rule.onNode(hasScrollAction()).performScrollToIndex(49)
        rule.waitUntil(15_000) {
            // The scroll is retried inside the wait because index 59 does not exist until an older
            // page has been appended; runCatching swallows the failure until then.
            runCatching { rule.onNode(hasScrollAction()).performScrollToIndex(59) }
            rule.onAllNodesWithText("m1").fetchSemanticsNodes().isNotEmpty()
        }
        // opening the chat marks the peer's messages read
        val lastFromPeer = server.messages.last { it.from == peer.xinyuId && it.to == me.xinyuId }.id
        // Read marks are keyed reader|sender, so the value for me reading the peer must be the id
        // of the peer's last message, m59.
        rule.waitUntil(15_000) { server.readMarks["${me.xinyuId}|${peer.xinyuId}"] == lastFromPeer }
    }

    @Test fun sendText_ackedAndShownToPeer_andPeerMessageArrivesLive() {
        openChat()
        send("你好")
        rule.waitUntil(15_000) { peerInbox.any { it.optString("type") == "chat" && it.optString("content") == "你好" && it.optString("from") == me.xinyuId } }
        // The peer sends a raw frame naming only the recipient; the open chat must show it without
        // a reload.
        peerSocket!!.send(JSONObject(mapOf("type" to "chat", "to" to me.xinyuId, "msgType" to "text", "content" to "在吗")).toString())
        waitText("在吗")
    }

    @Test fun sendText_beforeTheFirstPageIsHandled_staysInTheChat() {
        openChat()
        // Leaves the chat and re-enters through contacts, handing the helper the click that opens
        // the chat; the sent text must then show and lose its pending marker.
        back()
        waitText("通讯录")
        rule.onNodeWithText("通讯录").performClick()
        waitText(peer.nickname)
        TestBackend.sendBeforeTheFirstPageIsHandled(rule, "刚打开") { rule.onNodeWithText(peer.nickname).performClick() }
        waitText("刚打开")
        waitText("发送中", gone = true)
    }

    @Test fun sendText_whileTheSocketIsStillConnecting_goesOutOnThatConnection() {
        openChat()
        // Handshake count before the reconnect. The final assertion requires exactly one more, so
        // the text must go out on the connection that was still opening and not on a fresh one.
        val before = server.handshakes()
        synchronized(server) {
            // the connection starts over, and its handshake stays unanswered while the text is sent
            WebSocketManager.getInstance().disconnect()
            WebSocketManager.getInstance().connect(server.issueToken(me))
            rule.waitUntil(15_000) { server.handshakes() == before + 1 }
            rule.onNode(hasSetTextAction()).performTextInput("连接中")
            rule.onNodeWithText("发送").performClick()
            // the second after which a reconnect would start
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        waitText("发送中", gone = true)
        rule.waitUntil(15_000) { peerInbox.any { it.optString("content") == "连接中" } }
        assertEquals(before + 1, server.handshakes())
    }

    @Test fun sendText_toNonFriend_isRejectedWithServerMessage() {
        openChat()
        server.friendsOf(peer.xinyuId).clear(); server.friendsOf(me.xinyuId).clear()
        send("还在吗")
        waitText("对方不是你的好友")
        assertTrue(server.messages.none { it.content == "还在吗" })
    }

    @Test fun sendImage_pickedCompressedUploadedAndSent() {
        openChat()
        val png = File.createTempFile("pick", ".png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        rule.onNodeWithText("+").performClick()
        scenario.onActivity {
            // The '+' tap started an activity for a result; the shadow answers that request with
            // RESULT_OK and the temp file's Uri as data.
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        }
        // the node query lets the main looper run the upload's callbacks while waiting
        rule.waitUntil(20_000) {
            // Done when an image bubble is on screen and the peer has received an image frame
            // whose content is a path under /uploads/chat/.
            rule.onAllNodesWithContentDescription("图片消息").fetchSemanticsNodes().isNotEmpty() &&
                peerInbox.any { it.optString("msgType") == "image" && it.optString("content").startsWith("/uploads/chat/") }
        }
        waitText("发送中", gone = true)
    }

    @Test fun imageViewer_savesToGallery_andReportsTheImage() {
        openChat { addMessage(peer.xinyuId, me.xinyuId, null, "image", store("chat", ByteArray(16), "image/png")) }
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("图片消息").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("图片消息").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithContentDescription("更多").performClick()
        waitText("保存图片")
        rule.onNodeWithText("保存图片").performClick()
        waitText("已保存到相册")
        rule.onNodeWithContentDescription("更多").performClick()
        waitText("举报")
        rule.onNodeWithText("举报").performClick()
        waitText("被举报账号")
        assertEquals(listOf("image"), ReportTargetHolder.evidence.map { it.msgType })
    }

    @Test fun recall_withinTwoMinutes_onBothSides_notOlderOnes() {
        // The seeded message's createdAt is pushed back 3 × 60 000 ms = 3 minutes, outside the
        // recall window, while 说错了 is sent fresh.
        openChat { addMessage(me.xinyuId, peer.xinyuId, null, "text", "旧消息").createdAt -= 3 * 60_000 }
        waitText("旧消息")
        send("说错了")
        longPress("说错了")
        waitText("撤回")
        rule.onNodeWithText("撤回").performClick()
        waitText("[消息已撤回]")
        rule.waitUntil(15_000) { peerInbox.any { it.optString("type") == "recall" } }
        // older than two minutes: no recall offered
        longPress("旧消息")
        waitText("多选")
        assertTrue(rule.onAllNodesWithText("撤回").fetchSemanticsNodes().isEmpty())
    }

    @Test fun deleteLocally_keptAcrossReopen() {
        openChat { addMessage(peer.xinyuId, me.xinyuId, null, "text", "留着"); addMessage(peer.xinyuId, me.xinyuId, null, "text", "删掉") }
        waitText("删掉")
        longPress("删掉")
        waitText("删除")
        rule.onNodeWithText("删除").performClick()
        waitText("确定删除该消息")
        // Both the menu item and the dialog button read 删除 here, and onNodeWithText would fail on
        // two matches, so the last match is clicked as the confirm button.
        rule.onAllNodesWithText("删除").onLast().performClick()
        waitText("删掉", gone = true)
        back()
        reopen()
        waitText("留着")
        assertTrue(rule.onAllNodesWithText("删掉").fetchSemanticsNodes().isEmpty())
    }

    @Test fun multiSelect_forwardMerged_thenMergedViewShowsIt() {
        openChat { addMessage(peer.xinyuId, me.xinyuId, null, "text", "第一句"); addMessage(me.xinyuId, peer.xinyuId, null, "text", "第二句") }
        server.createGroup(me.xinyuId, "同学群")
        waitText("第二句")
        selectAndForward("合并转发", "第一句", "第二句")
        waitText("同学群")
        sendToPeer()
        rule.waitUntil(15_000) { peerInbox.any { it.optString("msgType") == "merged" } }
        back(); reopen()
        waitText("聊天记录")
        rule.onNodeWithText("聊天记录").performClick()
        // the merged view lists each entry under its sender's name
        rule.waitUntil(15_000) { rule.onAllNodesWithText(me.nickname).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("第一句").assertExists()
    }

    @Test fun multiSelect_forwardOneByOne_arrivesOldestFirst() {
        val lines = listOf("第一句", "第二句", "第三句")
        openChat { addMessage(peer.xinyuId, me.xinyuId, null, "text", lines[0]); lines.drop(1).forEach { addMessage(me.xinyuId, peer.xinyuId, null, "text", it) } }
        waitText("第三句")
        selectAndForward("逐条转发", *lines.toTypedArray())
        waitText("选择会话")
        sendToPeer()
        rule.waitUntil(15_000) { peerInbox.count { it.optString("content") in lines } == 3 }
        // Filtering keeps arrival order, so the peer must receive the three texts in the order
        // they were written, oldest first.
        assertEquals(lines, peerInbox.map { it.optString("content") }.filter { it in lines })
    }

    @Test fun reportSelection_fillsReportTarget_onlyWithPeerMessages() {
        openChat { addMessage(peer.xinyuId, me.xinyuId, null, "text", "骂人的话"); addMessage(me.xinyuId, peer.xinyuId, null, "text", "我的话") }
        waitText("我的话")
        longPress("我的话")
        waitText("多选")
        rule.onNodeWithText("多选").performClick()
        rule.onNodeWithText("举报").performClick()
        waitText("请选择对方发送的消息")
        rule.onNodeWithText("骂人的话").performClick()
        rule.onNodeWithText("举报").performClick()
        waitText("被举报账号")
        assertEquals(peer.xinyuId, ReportTargetHolder.targetId)
        // The long-pressed own message started the selection, yet the report targets the peer and
        // its evidence holds only the peer's text.
        assertEquals(listOf("骂人的话"), ReportTargetHolder.evidence.map { it.content })
    }
}
