/*
 * Tests the group settings screen against groups created directly in the stub server. Each test
 * signs a user in, launches MainActivity and walks home → 通讯录 → 群聊 → the group's chat → 群设置, then
 * acts there as owner, admin or member. Assertions poll the server's Group object (name, notice,
 * members, admins, owner) until the change lands, alongside checks of the screen. A second class,
 * GroupAvatarTest, runs the avatar upload under a StandardTestDispatcher and checks that a refused
 * update leaves the avatar unset and raises a toast.
 */
package me.welrotix

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import me.welrotix.business.WebSocketManager
import me.welrotix.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GroupSettingsTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val server get() = TestBackend.server

    /**
     * Null until open launches an activity; ownerDissolvesAndMemberLeaves keeps that one activity
     * and signs a second user in rather than relaunching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() {
        WebSocketManager.getInstance().disconnect()
        scenario?.close()
    }

    /**
     * Each extra member gets the value 0L. The mute test compares this map's values with
     * System.currentTimeMillis(), so 0 lies in the past.
     */
    private fun group(owner: StubServer.User, vararg others: StubServer.User) =
        server.createGroup(owner.xinyuId, "测试群").also { g -> others.forEach { g.members[it.xinyuId] = 0L } }

    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { has(text) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Scrolls the single scrollable container until a node with this exact text is composed; it
     * throws when none exists, which ownerTransfersOwnership relies on through runCatching.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    private fun row(text: String) { scrollTo(text); click(text) }

    /** Signs [me] in, starts the app and opens the settings of [g] from home. */
    private fun open(me: StubServer.User, g: StubServer.Group): String {
        val token = TestBackend.signIn(me)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        enter(me, g)
        return token
    }

    /** Home → 通讯录 → 群聊 → the group's chat → 群设置. */
    private fun enter(me: StubServer.User, g: StubServer.Group) {
        waitFor("通讯录"); click("通讯录"); waitFor("群聊"); click("群聊")
        waitFor(g.groupNo); rule.onNodeWithText(g.groupNo, substring = true).performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("群设置").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("群设置").performClick()
        // Settings count as loaded once the header shows the member total and my nickname.
        // group(owner, m) gives 群成员（2）, owner included.
        rule.waitUntil(15_000) { has("群成员（${g.members.size}）") && has(me.nickname) }
    }

    private fun memberAction(name: String, action: String) {
        waitFor(name); click(name); waitFor(action); click(action)
    }

    @Test fun ownerRenamesSetsNoticeCopiesNumberAndShowsQr() {
        val (owner) = TestBackend.newUser("owner")
        val g = group(owner)
        open(owner, g)
        row("群聊名称"); waitFor("修改群聊名称")
        rule.onNode(hasSetTextAction()).performTextReplacement("新群名")
        click("保存")
        rule.waitUntil(15_000) { g.name == "新群名" && !has("修改群聊名称") && has("新群名") }

        row("群公告"); waitFor("确定")
        rule.onNode(hasSetTextAction()).performTextReplacement("周五开会")
        click("确定")
        rule.waitUntil(15_000) { g.notice == "周五开会" && has("周五开会") }

        row("群ID")
        // Tapping the 群ID row copied the group number; the first item of the primary clip must
        // equal it.
        val clip = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(g.groupNo, clip.primaryClip!!.getItemAt(0).text.toString())

        // Several nodes may read 群二维码, so the first is clicked; the QR image is then found by
        // content description.
        scrollTo("群二维码"); rule.onAllNodesWithText("群二维码")[0].performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("群二维码").fetchSemanticsNodes().isNotEmpty() }
        click("完成")
    }

    @Test fun ownerInvitesFriendSetsAdminMutesAndRemoves() {
        val (owner) = TestBackend.newUser("owner")
        val (friend) = TestBackend.newUser("friend")
        val (stranger) = TestBackend.newUser("stranger")
        val (m) = TestBackend.newUser("member")
        server.friendsOf(owner.xinyuId).add(friend.xinyuId)
        val g = group(owner, m)
        open(owner, g)

        rule.onNodeWithContentDescription("邀请").performClick()
        waitFor(friend.nickname)
        // The invite picker lists only the owner's friends, so the stranger must be absent.
        assertTrue(!has(stranger.nickname))
        // The friend is the only toggleable row; the last node reading 邀请 is taken as the confirm
        // button.
        rule.onNode(isToggleable()).performClick(); rule.onAllNodesWithText("邀请").onLast().performClick()
        rule.waitUntil(15_000) { g.members.containsKey(friend.xinyuId) && has("群成员（3）") }

        memberAction(m.nickname, "设为管理员")
        rule.waitUntil(15_000) { g.admins.contains(m.xinyuId) }

        memberAction(friend.nickname, "禁言"); waitFor("1小时"); click("1小时")
        // A one-hour mute stores an end time that must land between now + 50 min and now + 61 min;
        // now + 60 min passes both bounds. The duration sheet must also have closed.
        rule.waitUntil(15_000) { (g.members[friend.xinyuId] ?: 0L) > System.currentTimeMillis() + 50 * 60_000L && !has("1小时") }
        assertTrue(g.members[friend.xinyuId]!! < System.currentTimeMillis() + 61 * 60_000L)

        memberAction(friend.nickname, "移出群聊"); waitFor("移出群聊？"); click("移出")
        rule.waitUntil(15_000) { !g.members.containsKey(friend.xinyuId) && has("群成员（2）") }
    }

    @Test fun ownerTransfersOwnership() {
        val (owner) = TestBackend.newUser("owner")
        val (m) = TestBackend.newUser("member")
        val g = group(owner, m)
        open(owner, g)
        memberAction(m.nickname, "转让群主")
        // the reloaded role turns the owner's 解散群聊 into a member's 退出群聊
        rule.waitUntil(15_000) { g.owner == m.xinyuId && runCatching { scrollTo("退出群聊") }.isSuccess }
    }

    @Test fun ownerDissolvesAndMemberLeaves() {
        val (owner) = TestBackend.newUser("owner")
        val (m) = TestBackend.newUser("member")
        val g = group(owner, m)
        // The member opens the settings; leaving must return home and drop them from the server's
        // member map.
        open(m, g)
        row("退出群聊"); waitFor("确认退出群聊？"); click("退出")
        rule.waitUntil(15_000) { has("通讯录") && !g.members.containsKey(m.xinyuId) }

        val g2 = group(owner, m)
        // The owner signs in within the same running activity and enters from home, where leaving
        // already landed.
        TestBackend.signIn(owner)
        enter(owner, g2)
        row("解散群聊"); waitFor("解散群聊？"); click("解散")
        // Dissolving deletes the group's entry, keyed by groupNo, from the server.
        rule.waitUntil(15_000) { has("通讯录") && !server.groups.containsKey(g2.groupNo) }
    }

    @Test fun renameByAnotherClientReloads() {
        val (owner) = TestBackend.newUser("owner")
        val (admin) = TestBackend.newUser("admin")
        val g = group(owner, admin).also { it.admins.add(admin.xinyuId) }
        open(owner, g)
        // home connected the socket on the way in
        rule.waitUntil(15_000) { WebSocketManager.getInstance().isConnected && server.online(owner.xinyuId) }
        // The name row is on screen before the admin renames through the API; the new name must
        // then appear with no local action.
        scrollTo("群聊名称")
        TestBackend.api(admin, "/api/groups/profile", JSONObject().put("groupNo", g.groupNo).put("name", "远端改名"))
        waitFor("远端改名")
    }

    @Test fun adminCannotRemoveOwner() {
        val (owner) = TestBackend.newUser("owner")
        val (admin) = TestBackend.newUser("admin")
        val g = group(owner, admin).also { it.admins.add(admin.xinyuId) }
        open(admin, g)
        // An admin acting on the owner is refused with 无权对该成员操作, and the owner stays a member.
        memberAction(owner.nickname, "移出群聊"); waitFor("移出群聊？"); click("移出")
        waitFor("无权对该成员操作")
        assertTrue(g.members.containsKey(owner.xinyuId))
    }

    @Test fun manageMutesAllAndAddsAndRemovesAdmins() {
        val (owner) = TestBackend.newUser("owner")
        val (m) = TestBackend.newUser("member")
        val g = group(owner, m)
        open(owner, g)
        row("群成员管理"); waitFor("暂无管理员") // the owner's section shows once the detail has loaded
        // The only toggleable node here is taken as the mute-all switch; the server's mutedAll
        // must turn on.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(15_000) { g.mutedAll }

        click("添加"); waitFor("设为群管理员"); waitFor(m.nickname)
        click(m.nickname)
        // The member becomes admin on the server and in the list, replacing 暂无管理员.
        rule.waitUntil(15_000) { g.admins.contains(m.xinyuId) && has(m.nickname) && !has("暂无管理员") }
        rule.onNodeWithContentDescription("取消管理员").performClick()
        rule.waitUntil(15_000) { !g.admins.contains(m.xinyuId) && has("暂无管理员") }
    }
}

/**
 * The group avatar, under a queueing dispatcher: its coroutine comes back from the IO work to the
 * main thread, as on a device, where a Toast can be shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = ProfileTest.TALL)
class GroupAvatarTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    /**
     * The createEmptyComposeRule overload that takes a dispatcher is experimental test API, hence
     * the opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createEmptyComposeRule(StandardTestDispatcher())
    private val server get() = TestBackend.server

    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The admin opens 群头像. Before the picker's result arrives, the owner revokes the admin role
     * through the API, so the upload that follows must be refused with a toast and leave the
     * group's avatarUrl null or empty.
     */
    @Test fun avatarStaysWhenTheServerRefusesTheUpdate() {
        val (owner) = TestBackend.newUser("owner")
        val (admin) = TestBackend.newUser("admin")
        val g = server.createGroup(owner.xinyuId, "测试群").also { it.members[admin.xinyuId] = 0L; it.admins.add(admin.xinyuId) }
        TestBackend.signIn(admin)
        // use closes the scenario when the block ends, including on failure.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("通讯录"); rule.onNodeWithText("通讯录").performClick()
            waitFor("群聊"); rule.onNodeWithText("群聊").performClick()
            waitFor(g.groupNo); rule.onNodeWithText(g.groupNo, substring = true).performClick()
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("群设置").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("群设置").performClick()
            waitFor("群成员（2）")
            rule.onNodeWithText("群头像").performClick()
            rule.waitForIdle()
            // the owner takes the admin role away while the gallery is open
            TestBackend.api(owner, "/api/groups/admin", JSONObject().put("groupNo", g.groupNo).put("xinyuId", admin.xinyuId).put("admin", false))
            val png = File.createTempFile("group", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
            scenario.onActivity {
                val shadow = shadowOf(it)
                // Answers the activity-for-result started by 群头像 with RESULT_OK and the file's
                // Uri.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            }
            // ShadowToast records the latest toast; its text must be the refusal.
            rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "仅群主或管理员可修改群资料" }
            assertTrue(g.avatarUrl.isNullOrEmpty())
        }
        // Disconnects after the scenario has closed, since this class has no @After.
        WebSocketManager.getInstance().disconnect()
    }
}
