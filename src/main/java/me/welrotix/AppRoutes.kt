/*
 * Holds the navigation route strings: fixed names as constants, and builder functions for routes
 * that carry arguments. Each builder passes every argument through Uri.encode, which
 * percent-encodes all but letters, digits and _-!.~'()*, so a value holding "/", "?" or "&" stays
 * one path segment or one query value. BASE_URL is a getter that reads ApiClient.BASE_URL on each
 * access.
 */
package me.welrotix

import android.net.Uri
import me.welrotix.net.ApiClient

/** Route names and builders of the AppNavigation(modifier, manager, toggleTheme) graph; values equal its literal routes. */
object AppRoutes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val REGISTER_EMAIL = "register_email"
    const val FORGOT_ACCOUNT = "forgot_account"
    const val USER_AGREEMENT = "user_agreement"
    const val PRIVACY_POLICY = "privacy_policy"
    const val ADD_FRIEND = "add_friend"
    const val FRIEND_REQUESTS = "friend_requests"
    const val BLACKLIST = "blacklist"
    const val CREATE_GROUP = "create_group"
    const val GROUP_LIST = "group_list"
    const val JOIN_GROUP = "join_group"
    const val MY_QR = "my_qr"
    const val SCAN = "scan"
    const val REPORT_HANDLE = "report_handle"
    val BASE_URL: String get() = ApiClient.BASE_URL

    fun registerCode(email: String) = "register_code/${Uri.encode(email)}"
    fun registerProfile(ticket: String, email: String) = "register_profile/${Uri.encode(ticket)}/${Uri.encode(email)}"
    fun forgotCode(account: String, email: String) = "forgot_code/${Uri.encode(account)}?email=${Uri.encode(email)}"
    fun forgotReset(ticket: String) = "forgot_reset/${Uri.encode(ticket)}"
    fun chat(id: String, nickname: String, avatar: String) =
        "chat/${Uri.encode(id)}?nickname=${Uri.encode(nickname)}&avatar=${Uri.encode(avatar)}"
    fun userProfile(id: String) = "user_profile/${Uri.encode(id)}"
    fun web(url: String) = "web/${Uri.encode(url)}"
    /**
     * The path puts type before content, the reverse of the parameter order.
     */
    fun forward(content: String, type: String) = "forward/${Uri.encode(type)}/${Uri.encode(content)}"
    fun merged(data: String) = "merged/${Uri.encode(data)}"
    fun groupChat(groupNo: String, name: String) = "group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(name)}"
    fun groupSettings(groupNo: String) = "group_settings/${Uri.encode(groupNo)}"
    fun groupManage(groupNo: String) = "group_manage/${Uri.encode(groupNo)}"
}
