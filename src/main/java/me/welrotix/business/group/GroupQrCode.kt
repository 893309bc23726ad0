/*
 * Suspend wrapper that returns the group's QR code bitmap, or null.
 */
package me.welrotix.business.group

import android.graphics.Bitmap
import me.welrotix.ui.screens.generateGroupQrCode

object GroupQrCode {
    suspend fun bitmap(groupNo: String): Bitmap? = generateGroupQrCode(groupNo)
}
