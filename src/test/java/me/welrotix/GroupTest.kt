/*
 * Robolectric UI tests for the app's group features, run against the stub backend that TestBackend
 * provides. Each test builds users and groups directly in TestBackend.server, signs one user in
 * and launches MainActivity. It then drives the Compose tree and waits for text to appear, and
 * finally checks server state such as read marks, members and stored messages. The backend rule
 * has order 0, so it wraps the compose rule. close() runs after each test and shuts both the
 * activity and the shared socket singleton, so the next test starts with the socket disconnected.
 */
package me.welrotix

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    /**
     * A getter, so every use reads TestBackend.server afresh instead of holding a value captured
     * when the test instance was built.
     */
    private val server get() = TestBackend.server

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() {
        scenario?.close()
        // WebSocketManager is reached through getInstance(), so its connection outlives the
        // activity; it is disconnected here so the next test does not start already connected.
        WebSocketManager.getInstance().disconnect()
    }

    /**
     * Matches by substring, so a node only has to contain the text; rule.waitUntil fails the test
     * if nothing matches within the timeout, 15 s by default.
     */
    private fun waitText(text: String, timeout: Long = 15_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Signs [me] in, lets home connect the socket, and opens the group list. */
    private fun openGroups(me: StubServer.User) {
        TestBackend.signIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Both sides must agree: the client flag and the server's online set. Otherwise pushes
        // sent later in the test could be lost.
        rule.waitUntil(15_000) { WebSocketManager.getInstance().isConnected && server.online(me.xinyuId) }
        // The group list sits behind the contacts tab "通讯录" and then its "群聊" entry, so each step
        // waits for its label before clicking.
        waitText("通讯录")
        rule.onNodeWithText("通讯录").performClick()
        waitText("群聊")
        rule.onNodeWithText("群聊").performClick()
    }

    /** A group owned by a fresh account with [me] as member, and that owner. */
    private fun groupWith(me: StubServer.User, name: String): Pair<StubServer.Group, StubServer.User> {
        // newUser returns a pair; only its first element, the user, is used here.
        val owner = TestBackend.newUser("owner").first
        // The member map's value is a mute-until time in millis, and 0L leaves the member unmuted;
        // groupChat_mutedSender_getsError3006 sets it to a future time to mute. The pair returned
        // is (group, owner).
        return server.createGroup(owner.xinyuId, name).also { it.members[me.xinyuId] = 0L } to owner
    }

    private fun openChat(me: StubServer.User, name: String): Pair<StubServer.Group, StubServer.User> {
        val (g, owner) = groupWith(me, name)
        openGroups(me)
        waitText(name)
        rule.onNodeWithText(name).performClick()
        // The chat counts as open once any node accepts text input, that is, the message field.
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        return g to owner
    }

    /** The other member's raw socket: every text it receives. */
    private fun peerSocket(peer: StubServer.User): Pair<WebSocket, LinkedBlockingQueue<String>> {
        val got = LinkedBlockingQueue<String>()
        // A separate OkHttp client logs in as the peer outside the app. Each text frame it gets is
        // queued, so tests can poll with a timeout in the order the frames arrived.
        val ws = OkHttpClient().newWebSocket(TestBackend.socketRequest(peer), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got.add(text) }
        })
        return ws to got
    }

    @Test fun groupList_opensChatWithHistory_andMarksRead() {
        val (me) = TestBackend.newUser("alice")
        val (g, owner) = groupWith(me, "读书会")
        val m = server.addMessage(owner.xinyuId, null, g.groupNo, "text", "欢迎大家")
        openGroups(me)
        waitText("读书会")
        rule.onNodeWithText("群号：${g.groupNo}", substring = true).assertExists()
        rule.onNodeWithText("读书会").performClick()
        waitText("欢迎大家")
        // The read mark is keyed "<user>|g:<groupNo>" and must reach the id of the group's only
        // message, so opening the chat marked it read.
        rule.waitUntil(15_000) { server.readMarks[me.xinyuId + "|g:" + g.groupNo] == m.id }
    }

    @Test fun groupChat_scrollingToOldest_loadsOlderPage() {
        val (me) = TestBackend.newUser("alice")
        val (g, owner) = groupWith(me, "读书会")
        // With 55 messages the first page does not reach 第1条. Scrolling to index 49 and then to 54
        // only succeeds once the older page has been added below it.
        for (i in 1..55) server.addMessage(owner.xinyuId, null, g.groupNo, "text", "第${i}条")
        openGroups(me)
        waitText("读书会")
        rule.onNodeWithText("读书会").performClick()
        waitText("第55条")
        rule.onNode(hasScrollAction()).performScrollToIndex(49)
        // The older page arrives once the oldest loaded message shows.
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToIndex(54) }.isSuccess }
        waitText("第1条")
    }

    @Test fun createGroup_withFriend_opensGroupChat() {
        val (me) = TestBackend.newUser("alice")
        val (bob) = TestBackend.newUser("bob")
        server.friendsOf(me.xinyuId).add(bob.xinyuId)
        openGroups(me)
        rule.onNodeWithContentDescription("发起或加入群聊").performClick()
        rule.onNodeWithText("发起群聊").performClick()
        waitText(bob.nickname)
        rule.onNodeWithText(bob.nickname).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("周末爬山")
        rule.onNodeWithText("创建群聊").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("发送").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("周末爬山").assertExists()
        val g = server.groups.values.single { it.name == "周末爬山" }
        // The order compares the map's key order: the creator comes first, then the picked friend.
        assertEquals(listOf(me.xinyuId, bob.xinyuId), g.members.keys.toList())
        // The creator becomes owner even though the group was made from the app.
        assertEquals(me.xinyuId, g.owner)
    }

    @Test fun createGroup_withoutName_isRefused() {
        val (me) = TestBackend.newUser("alice")
        openGroups(me)
        rule.onNodeWithContentDescription("发起或加入群聊").performClick()
        rule.onNodeWithText("发起群聊").performClick()
        waitText("创建群聊")
        rule.onNodeWithText("创建群聊").performClick()
        // the empty field's placeholder reads the same; the refusal's notice makes it two
        rule.waitUntil(15_000) { rule.onAllNodesWithText("请输入群名称").fetchSemanticsNodes().size == 2 }
        assertTrue(server.groups.values.none { it.owner == me.xinyuId })
    }

    @Test fun joinGroup_byNumber_opensGroupChat() {
        val (me) = TestBackend.newUser("alice")
        val g = server.createGroup(TestBackend.newUser("owner").first.xinyuId, "摄影社")
        openGroups(me)
        rule.onNodeWithContentDescription("发起或加入群聊").performClick()
        rule.onNodeWithText("加入群聊").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(g.groupNo)
        // The menu item and the dialog's button share the text "加入群聊"; index 1 picks the button.
        rule.onAllNodesWithText("加入群聊")[1].performClick()
        waitText("摄影社")
        // Joining is checked on the server's member map, not only through the chat title shown.
        assertTrue(me.xinyuId in g.members)
    }

    @Test fun joinGroup_alreadyMember_showsError() {
        val (me) = TestBackend.newUser("alice")
        // groupWith already added me as a member, so this join by number must be refused.
        val (g) = groupWith(me, "摄影社")
        openGroups(me)
        rule.onNodeWithContentDescription("发起或加入群聊").performClick()
        rule.onNodeWithText("加入群聊").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput(g.groupNo)
        rule.onAllNodesWithText("加入群聊")[1].performClick()
        waitText("你已在该群中")
    }

    @Test fun groupChat_sendText_peerReceives_thenRecall() {
        val (me) = TestBackend.newUser("alice")
        val (g, owner) = openChat(me, "读书会")
        val (ws, got) = peerSocket(owner)
        // The peer must be online on the server before the send, or the message would not be
        // pushed to its queue.
        rule.waitUntil(15_000) { server.online(owner.xinyuId) }
        rule.onNode(hasSetTextAction()).performTextInput("大家好")
        rule.onNodeWithText("发送").performClick()
        // poll returns null after 15 s with nothing received, and !! then fails the test.
        val received = JSONObject(got.poll(15, TimeUnit.SECONDS)!!)
        assertEquals("group_chat", received.getString("type"))
        assertEquals(g.groupNo, received.getString("groupNo"))
        assertEquals("大家好", received.getString("content"))
        // The ack gives the message its id; then it can be recalled.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("发送中", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("大家好").performTouchInput { longClick() }
        waitText("撤回")
        rule.onNodeWithText("撤回").performClick()
        waitText("[消息已撤回]")
        // The frame after the chat message must be the recall, since the queue keeps arrival
        // order.
        assertEquals("group_recall", JSONObject(got.poll(15, TimeUnit.SECONDS)!!).getString("type"))
        assertTrue(server.messages.single { it.groupNo == g.groupNo }.recalled)
        // Close code 1000 is the normal WebSocket closure.
        ws.close(1000, null)
    }

    @Test fun groupChat_sendBeforeTheFirstPageIsHandled_staysInTheChat() {
        val (me) = TestBackend.newUser("alice")
        groupWith(me, "读书会")
        openGroups(me)
        waitText("读书会")
        // The click that opens the chat is passed as a block, so the helper can send "刚进群" around
        // the moment the first page arrives. Afterwards the message must show and lose its "发送中"
        // state.
        TestBackend.sendBeforeTheFirstPageIsHandled(rule, "刚进群") { rule.onNodeWithText("读书会").performClick() }
        waitText("刚进群")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("发送中", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun groupChat_mutedSender_getsError3006() {
        val (me) = TestBackend.newUser("alice")
        val (g) = openChat(me, "读书会")
        // The mute-until time, an hour ahead, is set on the server after the chat opened, so the
        // app only learns of it from the refused send.
        g.members[me.xinyuId] = System.currentTimeMillis() + 3_600_000
        rule.onNode(hasSetTextAction()).performTextInput("还能说话吗")
        rule.onNodeWithText("发送").performClick()
        waitText("你已被禁言")
        // The refused message must leave the chat, not stay as a pending bubble.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("还能说话吗").fetchSemanticsNodes().isEmpty() }
        assertTrue(server.messages.none { it.groupNo == g.groupNo })
    }

    @Test fun groupChat_followsOwnersRenameMuteAndDissolve() {
        val (me) = TestBackend.newUser("alice")
        val (g, owner) = groupWith(me, "读书会")
        openGroups(me)
        waitText("读书会")
        // renamed since the list loaded: the chat's title then comes from its own detail, so the owner acts once that is handled
        g.name = "书友会"
        rule.onNodeWithText("读书会").performClick()
        waitText("书友会")
        // A local helper that calls the owner's API with this group's number added to each body.
        // The app learns of each change only through the server's push.
        fun asOwner(path: String, body: JSONObject) = TestBackend.api(owner, path, body.put("groupNo", g.groupNo))
        asOwner("/api/groups/profile", JSONObject().put("name", "新读书会"))
        waitText("新读书会")
        asOwner("/api/groups/mute", JSONObject().put("xinyuId", me.xinyuId).put("mute", true).put("minutes", 10))
        waitText("你已被禁言")
        asOwner("/api/groups/mute", JSONObject().put("xinyuId", me.xinyuId).put("mute", false))
        waitText("你已被解除禁言")
        asOwner("/api/groups/dissolve", JSONObject())
        waitText("群聊已解散")
        // After dissolving, the send button must disappear along with the notice.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("发送").fetchSemanticsNodes().isEmpty() }
    }
}
