/*
 * Initializes the push SDK at process start, then stores the device's ANDROID_ID and the app's
 * versionName in ApiClient's shared fields.
 */
package me.welrotix

import android.app.Application
import android.provider.Settings
import cn.jpush.android.api.JPushInterface
import me.welrotix.net.ApiClient

/**
 * Application 子类
 * 负责初始化极光推送，并设置设备 ID 与客户端版本号
 */
class XinYuApp : Application() {

    override fun onCreate() {
        super.onCreate()
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)
        ApiClient.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        ApiClient.clientVersion = packageManager.getPackageInfo(packageName, 0).versionName
    }
}
