/*
 * Launches MainActivity with no stored session, with the server rule applied first, and expects
 * the login screen showing both its login and register entries.
 */
package me.welrotix

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val backend = TestBackend.Rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start_withoutSession_opensLogin() {
        rule.onNodeWithText("登录账号").assertExists()
        rule.onNodeWithText("注册账号").assertExists()
    }
}
