/*
 * Exercises the contacts tab through the HomeApp helper against the stub server. Tests seed
 * friendships and blacklists by writing straight into the server's sets, and send friend requests
 * as other users through TestBackend.api; they then drive the UI as the signed-in user. Each test
 * checks both the screen and the server's resulting state: friend sets, blacklist or stored
 * requests. HomeApp owns the activity, and close shuts it after every test.
 */
package me.welrotix

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import me.welrotix.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val app = HomeApp(rule)
    private val s get() = TestBackend.server

    @After fun close() = app.close()

    /**
     * Friendship is written into both users' sets.
     */
    private fun befriend(a: StubServer.User, b: StubServer.User) {
        s.friendsOf(a.xinyuId).add(b.xinyuId); s.friendsOf(b.xinyuId).add(a.xinyuId)
    }

    /**
     * Calls the request endpoint authenticated as from, so the server records a pending request
     * from from to to, carrying message.
     */
    private fun request(from: StubServer.User, to: StubServer.User, message: String) =
        TestBackend.api(from, "/api/friends/request", JSONObject().put("toXinyuId", to.xinyuId).put("message", message))

    /**
     * Returns the request list's data array as user sees it; tests read index 0 as the one stored
     * request.
     */
    private fun requestsOf(user: StubServer.User) = TestBackend.api(user, "/api/friends/requests").getJSONArray("data")

    private fun openContacts(me: StubServer.User) {
        app.start(me)
        app.click("通讯录")
        app.waitFor("新的朋友")
    }

    /**
     * Replaces the contents of the input whose current text contains current, so one field can be
     * picked among several. For example, type("我是", …) targets the message field prefilled with 我是
     * and the nickname.
     */
    private fun type(current: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(current, substring = true)).performTextReplacement(text)

    @Test
    fun contacts_friendsBadgeDeleteAndBlacklist() {
        val (me, _) = TestBackend.newUser("alice")
        val (bob, _) = TestBackend.newUser("bob")
        val (carol, _) = TestBackend.newUser("carol")
        val (dave, _) = TestBackend.newUser("dave")
        befriend(me, bob); befriend(me, carol)
        openContacts(me)
        app.waitFor(bob.nickname)
        // a request arrives over the socket: the badge shows it
        rule.waitUntil(15_000) { s.online(me.xinyuId) }
        // The request is sent only once the server sees me online, so it can reach the open screen
        // over the socket.
        request(dave, me, "你好")
        app.waitFor("1")

        rule.onNodeWithText(bob.nickname).performTouchInput { longClick() }
        app.click("删除好友")
        app.click("删除")
        rule.waitUntil(15_000) { !app.seen(bob.nickname) }
        // The removed friend must also be gone from my set on the server, not only from the list.
        assertFalse(bob.xinyuId in s.friendsOf(me.xinyuId))

        rule.onNodeWithText(carol.nickname).performTouchInput { longClick() }
        app.click("拉黑")
        app.click("确定")
        rule.waitUntil(15_000) { !app.seen(carol.nickname) }
        // Blocking hides the friend and adds them to my blacklist on the server.
        assertTrue(carol.xinyuId in s.blacklistOf(me.xinyuId))
    }

    @Test
    fun addFriend_searchesByIdAndSendsRequestWithMessage() {
        val (me, _) = TestBackend.newUser("alice")
        val (bob, _) = TestBackend.newUser("bob")
        openContacts(me)
        rule.onNodeWithContentDescription("添加好友").performClick()
        app.waitFor("搜索")
        // An id matching no user yields 用户不存在 before the real id is searched.
        rule.onNode(hasSetTextAction()).performTextReplacement("999999")
        app.click("搜索")
        app.waitFor("用户不存在")
        rule.onNode(hasSetTextAction()).performTextReplacement(bob.xinyuId)
        app.click("搜索")
        app.waitFor(bob.nickname)
        app.click("添加到通讯录")
        // The request dialog prefills 我是 followed by my nickname; type replaces it.
        app.waitFor("我是 ${me.nickname}")
        type("我是", "我是同事小A")
        app.click("发送")
        app.waitFor("申请已发送")
        val req = requestsOf(bob).getJSONObject(0)
        assertEquals(me.xinyuId, req.getString("fromXinyuId"))
        // The stored request carries the sender and the edited message.
        assertEquals("我是同事小A", req.getString("message"))
    }

    @Test
    fun addFriend_refusedForFriendAndBlocked() {
        val (me, _) = TestBackend.newUser("alice")
        val (bob, _) = TestBackend.newUser("bob")
        val (carol, _) = TestBackend.newUser("carol")
        befriend(me, bob)
        // The third user has blacklisted me, so the second refusal comes from that block.
        s.blacklistOf(carol.xinyuId).add(me.xinyuId)
        openContacts(me)
        rule.onNodeWithContentDescription("添加好友").performClick()
        for ((user, refusal) in listOf(bob to "你们已经是好友了", carol to "无法添加该用户")) {
            app.waitFor("搜索")
            // Takes the first editable node; onNode would fail if more than one were present.
            rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(user.xinyuId)
            app.click("搜索")
            app.waitFor(user.nickname)
            app.click("添加到通讯录")
            app.click("发送")
            app.waitFor(refusal)
            app.click("取消")
        }
        // Neither refused attempt may leave a stored request on either user.
        assertEquals(0, requestsOf(bob).length() + requestsOf(carol).length())
    }

    @Test
    fun friendRequests_acceptAndReject() {
        val (me, _) = TestBackend.newUser("alice")
        val (dave, _) = TestBackend.newUser("dave")
        val (erin, _) = TestBackend.newUser("erin")
        request(dave, me, "我是戴夫")
        request(erin, me, "我是艾琳")
        openContacts(me)
        // The badge counts both pending requests.
        app.waitFor("2")
        app.click("新的朋友")
        app.waitFor("我是艾琳")
        // newest first: erin, then dave
        rule.onAllNodesWithText("同意")[0].performClick()
        app.waitFor("已同意")
        rule.onAllNodesWithText("拒绝")[0].performClick()
        app.waitFor("已拒绝")
        // Only the accepted sender became my friend.
        assertEquals(setOf(erin.xinyuId), s.friendsOf(me.xinyuId))
        // the answers are kept: opened again, the list reads them from the server
        rule.onNodeWithContentDescription("返回").performClick()
        app.waitFor(erin.nickname)
        app.click("新的朋友")
        // Reopened, both rows must show their stored outcome, and no 同意 button may remain.
        rule.waitUntil(15_000) { app.seen("已同意") && app.seen("已拒绝") }
        assertFalse(app.seen("同意"))
    }

    @Test
    fun blacklist_listsAndRemoves() {
        val (me, _) = TestBackend.newUser("alice")
        val (bob, _) = TestBackend.newUser("bob")
        s.blacklistOf(me.xinyuId).add(bob.xinyuId)
        openContacts(me)
        app.click("黑名单")
        app.waitFor(bob.nickname)
        app.click("移出黑名单")
        app.waitFor("黑名单为空")
        assertTrue(s.blacklistOf(me.xinyuId).isEmpty())
    }

    @Test
    fun userProfile_friendActionsAndStrangerAdd() {
        val (me, _) = TestBackend.newUser("alice")
        val (bob, _) = TestBackend.newUser("bob")
        val (dave, _) = TestBackend.newUser("dave")
        befriend(me, bob)
        openContacts(me)
        fun scanProfile(user: StubServer.User) {
            rule.onNodeWithContentDescription("扫一扫").performClick()
            rule.waitForIdle()
            app.answer(Intent().putExtra("SCAN_RESULT", "xinyu://user/${user.xinyuId}"))
            app.waitFor("新语号：${user.xinyuId}")
        }
        scanProfile(bob)
        app.waitFor("发消息")
        rule.onNodeWithText("举报").assertExists()
        app.click("删除好友")
        app.waitFor("新的朋友")
        assertFalse(bob.xinyuId in s.friendsOf(me.xinyuId))

        scanProfile(dave)
        app.click("添加到通讯录")
        app.click("发送")
        app.waitFor("申请已发送")
        assertEquals(me.xinyuId, requestsOf(dave).getJSONObject(0).getString("fromXinyuId"))
    }
}
