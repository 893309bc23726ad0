package me.welrotix.scan

import com.journeyapps.barcodescanner.CaptureActivity

/** 竖屏扫码页：屏幕方向由清单固定为 portrait，其余沿用 CaptureActivity */
class PortraitCaptureActivity : CaptureActivity()
