package me.welrotix.ui

import me.welrotix.net.ApiClient

/** 本机设备 ID（XinYuApp 启动时写入 ApiClient.deviceId） */
fun currentDeviceId(): String = ApiClient.deviceId.orEmpty()
