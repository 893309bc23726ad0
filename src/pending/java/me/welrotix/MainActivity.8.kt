package me.welrotix

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import me.welrotix.ui.screens.CreateGroupScreen
import me.welrotix.ui.screens.GroupChatScreen
import me.welrotix.ui.screens.GroupListScreen
import me.welrotix.ui.screens.JoinGroupScreen

@Composable
private fun createGroupDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    with(scope) {
        CreateGroupScreen(
            onBack = { controller.popBackStack() },
            onGroupCreated = { groupNo, groupName, _ ->
                controller.navigate("group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(groupName)}") { popUpTo("create_group") { inclusive = true } }
            }
        )
    }
}

@Composable
private fun groupListDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    with(scope) {
        GroupListScreen(
            onBack = { controller.popBackStack() },
            onGroupClick = { groupNo, groupName, _ ->
                controller.navigate("group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(groupName)}")
            },
            onCreateGroup = { controller.navigate("create_group") },
            onJoinGroup = { controller.navigate("join_group") }
        )
    }
}

@Composable
private fun joinGroupDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    with(scope) {
        JoinGroupScreen(
            onBack = { controller.popBackStack() },
            onGroupJoined = { groupNo, groupName, _ ->
                controller.navigate("group_chat/${Uri.encode(groupNo)}?name=${Uri.encode(groupName)}") { popUpTo("join_group") { inclusive = true } }
            }
        )
    }
}

private fun stringArgument(argument: NavArgumentBuilder) {
    argument.type = NavType.StringType
}

/**
 * The empty default lets a route omit this optional query argument.
 */
private fun stringArgumentWithEmptyDefault(argument: NavArgumentBuilder) {
    argument.type = NavType.StringType
    argument.defaultValue = ""
}

@Composable
private fun groupChatDestination(
    controller: NavHostController,
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    with(scope) {
        // A missing argument or bundle becomes "", so the chat screen never receives null.
        val groupNo = backStackEntry.arguments?.getString("groupNo") ?: ""
        val groupName = backStackEntry.arguments?.getString("name") ?: ""
        GroupChatScreen(
            groupNo = groupNo,
            groupName = groupName,
            onBack = { popBackStackFromGroupChat(controller) },
            onOpenPeerProfile = { xinyuId -> groupChatOpenPeerProfile(controller, xinyuId) },
            onOpenMemberChat = { xinyuId -> groupChatOpenMemberChat(controller, xinyuId) },
            onSendMedia = { type, content -> groupChatSendMedia(controller, type, content) },
            onSendText = { content -> groupChatSendText(controller, content) },
            onOpenSettings = { groupChatOpenSettings(controller) }
        )
    }
}

private fun popBackStackFromGroupChat(controller: NavHostController) {
    controller.popBackStack()
}
