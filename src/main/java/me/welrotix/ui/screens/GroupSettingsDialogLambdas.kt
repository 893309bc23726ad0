/*
 * Provides fixed composable slot contents for the group settings screen: a back icon, dialog
 * titles, body texts and button labels for renaming, editing the notice, showing the QR code,
 * inviting, member actions, muting, kicking, leaving and dissolving. Each value is built once,
 * when the object is first accessed, with composableLambdaInstance and its own integer key, then
 * cast to the plain function shape Compose uses at runtime: Composer and a change-flags Int, plus
 * RowScope for TextButton contents. The caller passes these same instances on every recomposition,
 * so the slot argument it receives stays the same object.
 */
package me.welrotix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import me.welrotix.ui.components.AntdDanger
import me.welrotix.ui.theme.XinYuTheme

// Shared composable lambdas used by the group settings screen; the RowScope ones are TextButton contents.
@Suppress("UNCHECKED_CAST")
internal object GroupSettingsDialogLambdas {

    /**
     * Top-bar back arrow; the description "返回" (back) is what accessibility services read, and the
     * tint is looked up each time the lambda runs rather than fixed when the object is built.
     */
    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -925025576,
        tracked = false,
    ) @Composable {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = XinYuTheme.colors.textPrimary,
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Cancel label for the rename dialog; the RowScope receiver is accepted to fit a button
     * content slot and then ignored. Every cancel label here uses textHint so it reads as the
     * secondary choice.
     */
    internal val renameCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1286772274,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Rename dialog title, "修改群名称" (edit group name); all six titles in this object repeat the
     * same 16.sp Medium style as separate copies, so restyling one leaves the others unchanged.
     */
    internal val renameTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1980493517,
        tracked = false,
    ) @Composable {
        Text(
            text = "修改群名称",
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Same text and color as renameCancelLabel, but a separate instance with its own key, so the
     * two dialogs can change independently.
     */
    internal val noticeCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -205160983,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Title of the group notice dialog, "修改群公告" (edit group notice).
     */
    internal val noticeTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 741022660,
        tracked = false,
    ) @Composable {
        Text(
            text = "修改群公告",
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Close label for the QR dialog, "关闭" (close), drawn in the primary color instead of textHint,
     * as inviteLabel is.
     */
    internal val qrCloseLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1668578068,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "关闭",
            color = XinYuTheme.colors.primary,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Title of the QR code dialog, "群二维码" (group QR code).
     */
    internal val qrTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1171939461,
        tracked = false,
    ) @Composable {
        Text(
            text = "群二维码",
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Confirm label for inviting, "邀请" (invite), in the primary color to set it apart from the
     * hint-colored cancel label below.
     */
    internal val inviteLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1237661267,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "邀请",
            color = XinYuTheme.colors.primary,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Cancel label for the invite dialog.
     */
    internal val inviteCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 656672619,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Cancel label for the member action dialog.
     */
    internal val memberActionCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1052722336,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Cancel label for the mute dialog.
     */
    internal val muteCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1788852009,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Title of the kick confirmation, "移出成员" (remove member).
     */
    internal val kickTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1958019407,
        tracked = false,
    ) @Composable {
        Text(
            text = "移出成员",
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Confirm label for removing a member, "移出" (remove); kickLabel, leaveLabel and dissolveLabel
     * are drawn in AntdDanger rather than the theme's primary color.
     */
    internal val kickLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1357935208,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "移出",
            color = AntdDanger,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Cancel label for the kick dialog.
     */
    internal val kickCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 2069104726,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Title of the leave confirmation, "退出群聊" (leave group chat).
     */
    internal val leaveTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 2033773063,
        tracked = false,
    ) @Composable {
        Text(
            text = "退出群聊",
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Leave dialog body, asking whether to leave this group; it sets no color or style, so it
     * takes whatever text style the dialog provides.
     */
    internal val leaveText: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1314027290,
        tracked = false,
    ) @Composable {
        Text(text = "确定退出该群聊吗？")
    } as Function2<Composer, Int, Unit>

    /**
     * Confirm label for leaving, "退出" (leave), in the danger color.
     */
    internal val leaveLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -806744466,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "退出",
            color = AntdDanger,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Cancel label for the leave dialog.
     */
    internal val leaveCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1087589420,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Title of the dissolve confirmation, "解散群聊" (dissolve group chat).
     */
    internal val dissolveTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1830277432,
        tracked = false,
    ) @Composable {
        Text(
            text = "解散群聊",
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
        )
    } as Function2<Composer, Int, Unit>

    /**
     * Dissolve dialog body, warning that every member will be removed and that this cannot be
     * undone; like leaveText, it relies on the dialog's default text style.
     */
    internal val dissolveText: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -883110489,
        tracked = false,
    ) @Composable {
        Text(text = "解散后所有成员将被移出，且不可恢复。确定解散吗？")
    } as Function2<Composer, Int, Unit>

    /**
     * Confirm label for dissolving, "解散" (dissolve), in the danger color.
     */
    internal val dissolveLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -375827665,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "解散",
            color = AntdDanger,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Cancel label for the dissolve dialog, the last of the identical hint-colored cancel labels,
     * each kept as its own keyed instance.
     */
    internal val dissolveCancelLabel: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1518506221,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(
            text = "取消",
            color = XinYuTheme.colors.textHint,
        )
    } as Function3<RowScope, Composer, Int, Unit>
}
