/*
 * Acts as the single entry point for a capture-and-translate feature. It stores the service keys
 * passed to initialize and launches CameraActivity. It also owns one lazily created
 * ICaptureController that does capture, touch handling and recognition. That controller is built
 * by whichever of captureFrameSync or delegateRecTouchEvent runs first, and any listener set
 * earlier is handed to it at that point. doTextRecognize and destroyRecognizeService dereference
 * it with !!, so one of those two calls must have run first. After destroyRecognizeService, the
 * next capture or touch call builds a fresh controller.
 */
package com.cylerex

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.view.MotionEvent

import androidx.annotation.Keep
import androidx.annotation.RestrictTo

import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.base.utils.logEvent
import com.cylerex.translate.ocr.OcrDispatcher
import com.cylerex.translate.ocr.result.OcrResult
import com.cylerex.translate.record.CAPTURE_BITMAP_SUCCESS
import com.cylerex.translate.record.CaptureManager
import com.cylerex.translate.record.CaptureResult
import com.cylerex.translate.record.CaptureTransResult
import com.cylerex.translate.record.ICaptureController

@Keep
@SuppressLint("StaticFieldLeak")
object TranslationController {

    const val SCREENSHOT_PATH = "screenshot_path"
    const val SCREENSHOT_ID = "screenshot_id"

    var serverAppKey: String? = null
    var serverAppSecret: String? = null

    var googleKey: String? = null
    var microsoftKey: String? = null
    private var initialized = false

    private var mCaptureManager: ICaptureController? = null

    /**
     * Kept here so that a controller created later still gets the listener, while
     * setTextRecognizeListener also forwards it to a controller that already exists.
     */
    private var mTextRecognizeListener: TextRecognizeListener? = null

    var mLastBitmap: Bitmap? = null

    /**
     * Reports only whether initialize has been called; nothing here checks the keys it stored.
     */
    fun hasInitialized() = initialized
    @JvmOverloads
    @JvmStatic
    fun initialize(serverAppKey: String,
                   serverAppSecret: String,
                   googleKey: String? = null,
                   microsoftKey: String? = null) {

        initialized = true

        this.serverAppKey = serverAppKey
        this.serverAppSecret = serverAppSecret
        this.googleKey = googleKey
        this.microsoftKey = microsoftKey
    }

    @JvmStatic
    fun googleOcrEnable(enable: Boolean) {
        // Only sets a flag on OcrDispatcher; how the flag is used is decided there.
        OcrDispatcher.googleOcrEnable = enable
    }

    @JvmStatic
    @JvmOverloads
    fun startCameraCollection(context: Activity, requestCode: Int = 0) {
        // Starts the camera screen for a result, so the caller's onActivityResult receives
        // requestCode, which defaults to 0.
        CameraActivity.start(context, requestCode)
        logEvent("PT_enter")
    }

    @JvmStatic
    fun startTranslateFromUri(context: Context, screenShotPath: String, id: Long) {
        CameraActivity.start(context, 0, screenShotPath, id)
    }

    @Deprecated("no longer used")
    @JvmStatic
    fun enableScreenShotTranslate(enable: Boolean) {

    }

    internal val captureManager: ICaptureController?
        @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
        get() = mCaptureManager

    @JvmStatic
    fun captureFrameSync(context: Context): CaptureResult {
        // Lazy creation; the same block appears in delegateRecTouchEvent, which passes the
        // application context instead of the caller's.
        if (mCaptureManager == null) {
            mCaptureManager = CaptureManager(context).apply {
                mTextRecognizeListener?.let {
                    setTextRecognizeListener(it)
                }
            }
        }

        return mCaptureManager!!.captureFrameSync(context)
    }

    @Keep
    interface TextRecognizeListener {

        val transTargetLanguage: String

        fun onAreaConfirmed(rect: Rect)

        fun onRecognized(index: Int, result: CaptureTransResult)

        fun onRecoginzedFail()
        fun onRecognizeServiceReady()
    }

    fun setTextRecognizeListener(listener: TextRecognizeListener) {
        mTextRecognizeListener = listener
        mCaptureManager?.setTextRecognizeListener(listener)
    }

    @JvmStatic
    suspend fun doTextRecognize(point: Point, captureResult: CaptureResult): OcrResult? {
        return doTextRecognize(point.x, point.y, captureResult)
    }

    @JvmStatic
    suspend fun doTextRecognize(x: Int, y: Int, captureResult: CaptureResult): OcrResult? {
        // Only CAPTURE_BITMAP_SUCCESS is accepted; any other status throws rather than returning
        // null.
        if (captureResult.status != CAPTURE_BITMAP_SUCCESS) {
            throw IllegalStateException("check fail capture result:${captureResult.status}")
        }

        // index of the first rect that contains the point
        var index = -1
        captureResult.rects?.let { rects ->
            rects.forEachIndexed { i, rect ->
                if (rect.contains(x, y)) {
                    index = i
                    // return@let leaves the whole let block, not only this iteration, so scanning
                    // stops at the first hit. If rects 0 and 1 both contain (10, 10), index is 0.
                    // With null rects or no hit, index stays -1.
                    return@let
                }
            }
        }
        if (index == -1) {
            return null
        } else {
            // Reaching here requires a controller created earlier by captureFrameSync or
            // delegateRecTouchEvent; otherwise !! throws.
            return mCaptureManager!!.doTextRecognize(index, captureResult)
        }
    }

    @JvmStatic
    fun destroyRecognizeService() {
        mCaptureManager!!.destroyRecognizeService()
        // Clearing the field makes the next capture or touch call build a new controller with the
        // stored listener.
        mCaptureManager = null
    }

    @JvmStatic
    fun delegateRecTouchEvent(e: MotionEvent) {
        if (mCaptureManager == null) {
            mCaptureManager = CaptureManager(BaseApp.appContext).apply {
                mTextRecognizeListener?.let {
                    setTextRecognizeListener(it)
                }
            }
        }
        mCaptureManager!!.delegateRecTouchEvent(e)
    }
}
