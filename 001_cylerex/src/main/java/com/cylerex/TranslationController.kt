/*
 * Holds the translation service keys as static fields and opens the camera translation screen,
 * either for a fresh capture or for a given screenshot path and id. Callers set the keys through
 * initialize, which overwrites all four, so omitted optional keys become null. Screenshot
 * listening is toggled through the shared ScreenShotListenManager using BaseApp.appContext, which
 * is lateinit, so BaseApp.initialize must run before enableScreenShotTranslate or that read
 * throws.
 */
package com.cylerex

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.cylerex.base.BaseApp
import com.cylerex.base.screenshot.ScreenShotListenManager
import com.cylerex.base.utils.logEvent
import com.cylerex.translation.activity.CameraActivity

/**
 * open api entrance class
 */
@Keep
object TranslationController {

    @JvmField
    val SCREENSHOT_ID = "screenshot_id"
    @JvmField
    val SCREENSHOT_PATH = "screenshot_path"

    /**
     * Null until initialize runs.
     */
    var serverAppKey: String? = null
    var serverAppSecret: String? = null
    var googleKey: String? = null
    var microsoftKey: String? = null

    @JvmOverloads
    @JvmStatic
    fun initialize(serverAppKey: String, serverAppSecret: String, googleKey: String? = null, microsoftKey: String? = null) {
        TranslationController.serverAppKey = serverAppKey
        TranslationController.serverAppSecret = serverAppSecret
        TranslationController.googleKey = googleKey
        TranslationController.microsoftKey = microsoftKey
    }

    @JvmOverloads
    @JvmStatic
    fun startCameraCollection(context: Activity, requestCode: Int = 0) {
        CameraActivity.start(context, requestCode)
        logEvent("PT_enter")
    }

    @JvmOverloads
    @JvmStatic
    fun startTranslateFromUri(context: Context, screenShotPath: String, id: Long) {
        CameraActivity.start(context, 0, screenShotPath, id)
    }


    @JvmStatic
    fun enableScreenShotTranslate(enable: Boolean) {
        if (enable) {
            ScreenShotListenManager.getInstance(BaseApp.appContext).startListen()
        } else {
            ScreenShotListenManager.getInstance(BaseApp.appContext).stopListen()
        }
    }
}
