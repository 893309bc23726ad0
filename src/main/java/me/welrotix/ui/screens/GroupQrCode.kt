package me.welrotix.ui.screens

import android.graphics.Bitmap
import me.welrotix.business.QrCodeUtil

suspend fun generateGroupQrCode(groupNo: String): Bitmap? {
    val qrContent = "xinyu://group/$groupNo"
    return QrCodeUtil.generate(qrContent, 720)
}
