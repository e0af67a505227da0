/*
 * A bound foreground service that captures screen frames through media projection and runs OCR
 * text-region detection on them, returning results to clients over an IRecordService binder.
 * onBind reads the projection result intent from the binding intent and, only when it carries one,
 * creates the ScreenRecorder sized to the real display and the OcrController; otherwise it stops
 * itself and returns no binder. Clients register an IRecordListener, get a ready callback, then
 * call captureFrameSync, which blocks while a frame is grabbed, preprocessed to a gray matrix and
 * scanned for regions. onDestroy releases listeners, controller and recorder.
 */
package com.cylerex.translate.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import com.cylerex.translate.ocr.IOcrController
import com.cylerex.translate.ocr.OcrController
import com.cylerex.translate.ocr.PhotoAnalyzer
import com.cylerex.translate.record.CAPTURE_BITMAP_SUCCESS
import com.cylerex.translate.record.CaptureResult
import com.cylerex.translate.record.IRecordListener
import com.cylerex.translate.record.IRecordService
import com.cylerex.translate.record.IScreenRecorder
import com.cylerex.translate.record.PROCESSOR_BITMAP_FAIL
import com.cylerex.translate.record.ScreenRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class RecordService : Service() {

    companion object {
        const val TAG = "RecordService"
        const val PROJECT_CODE = "project_code"
        const val PROJECT_INTENT = "project_intent"
        const val REQUEST_CODE = 102

        const val RECORD_CHANNEL_ID = "RecordService"
        const val RECORD_CHANNEL_NAME = "[RecordService]"

        /**
         * Runs once during class initialization, so both native libraries are loaded before any
         * instance exists.
         */
        init {
            System.loadLibrary("opencv_java4")
            System.loadLibrary("imgprocessor")
        }
    }

    private val mScope = CoroutineScope(Dispatchers.IO)
    private var mScreenRecorder: IScreenRecorder? = null
    internal var mOcrController: IOcrController? = null
    private var mProjectionIntent: Intent? = null
    private var mMediaProjectionManager: MediaProjectionManager? = null
    internal val mRemoteCallbackList = RemoteCallbackList<IRecordListener>()

    override fun onCreate() {
        super.onCreate()

        // Android requires a running foreground service of the media projection type before a
        // MediaProjection can be obtained, so this happens in onCreate, ahead of any capture;
        // minimum importance and secret lockscreen visibility keep the notification unobtrusive.
        val builder = Notification.Builder(applicationContext)
        val nc = NotificationChannel(
            RECORD_CHANNEL_ID,
            RECORD_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN
        )
        nc.enableLights(false)
        nc.setShowBadge(false)
        nc.lockscreenVisibility = Notification.VISIBILITY_SECRET
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(nc)
        builder.setChannelId(RECORD_CHANNEL_ID)

        val notification = builder.build()
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        mMediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    private val mBinder = object : IRecordService.Stub() {
        override fun registerListener(client: IRecordListener) {
            mRemoteCallbackList.register(client)

            // Broadcasts to every registered listener, so clients that registered earlier receive
            // the ready callback again.
            notifyServiceReady()
        }

        override fun captureFrameSync(): CaptureResult {
            // Throws IllegalStateException when onBind never stored a projection intent.
            checkStatus()
            // Blocks the calling binder thread until capture and OCR finish; exceptions from
            // captureFrameInner reach the caller.
            return runBlocking {
                val bitmap = captureFrameInner()
                val grayMat = PhotoAnalyzer.preprocessor(bitmap)

                if (grayMat != null) {
                    mOcrController?.setImage(grayMat)

                    // Drop regions spanning the whole captured width or height
                    val rects = mOcrController?.getTextRegions()
                        ?.filter { rect -> rect.width() != bitmap.width && rect.height() != bitmap.height }
                    rects?.forEach { rect ->
                        Log.d("cjslog", "capture:" + rect)
                    }
                    // The filtered list already holds the regions, so the controller's image can
                    // be released before the result is built.
                    mOcrController?.clearImage()
                    // CAPTURE_BITMAP_SUCCESS carries the bitmap and the filtered regions;
                    // PROCESSOR_BITMAP_FAIL means preprocessing returned no matrix.
                    CaptureResult(CAPTURE_BITMAP_SUCCESS, bitmap, rects)
                } else {
                    CaptureResult(PROCESSOR_BITMAP_FAIL, null)
                }
            }
        }

        override fun destroyService() {
            stopSelf()
        }
    }

    override fun onBind(serviceIntent: Intent): IBinder? {
        // Only the first successful bind creates the recorder and controller; later binds reuse
        // them and get the same binder.
        if (mScreenRecorder == null) {
            // The early return below leaves onBind before this assignment, so mProjectionIntent is
            // only set when the projection intent extra is present.
            mProjectionIntent = serviceIntent.apply {
                getIntExtra(PROJECT_CODE, REQUEST_CODE).run {
                    serviceIntent.getParcelableExtra<Intent>(PROJECT_INTENT)?.run {
                        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
                        val display = wm.defaultDisplay
                        val displayMetrics = DisplayMetrics()
                        // Real metrics include system bar areas, so the recorder covers the full
                        // physical screen.
                        display.getRealMetrics(displayMetrics)
                        val width = displayMetrics.widthPixels
                        val height = displayMetrics.heightPixels

                        mScreenRecorder = ScreenRecorder(Resources.getSystem().displayMetrics.densityDpi, width, height)
                        mOcrController = OcrController()

                        Log.d("cjslog", "service start")
                    } ?: run {
                        Log.d("cjslog", "service fail")
                        stopSelf()
                        return null
                    }
                }
            }
        }

        return mBinder
    }

    internal suspend fun captureFrameInner(): Bitmap {
        // Each call asks for a new MediaProjection from the stored result code and intent; any
        // missing piece, or a null image, throws IllegalStateException.
        val projectionIntent = checkNotNull(mProjectionIntent)
        val recorder = checkNotNull(mScreenRecorder)
        val code = projectionIntent.getIntExtra(PROJECT_CODE, REQUEST_CODE)
        val intent = projectionIntent.getParcelableExtra<Intent>(PROJECT_INTENT)
            ?: throw IllegalStateException("project intent null")
        val mediaProjection = checkNotNull(mMediaProjectionManager!!.getMediaProjection(code, intent))
        return checkNotNull(recorder.acquireLatestImage(mediaProjection))
    }

    internal fun notifyServiceReady() {
        mRemoteCallbackList.apply {
            // beginBroadcast returns the listener count; items are visited from the last index
            // down, and a RemoteException from a dead client is logged so the others still get
            // notified.
            var n = beginBroadcast()
            while (n > 0) {
                try {
                    n--
                    getBroadcastItem(n).onRecordServiceReady()
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            // Must pair with beginBroadcast, or the next broadcast fails.
            finishBroadcast()
        }
    }

    internal fun checkStatus() {
        mProjectionIntent ?: throw IllegalStateException("record service is not initialized")
    }

    override fun onDestroy() {
        // kill unregisters all listeners, and the fields are nulled so a later checkStatus call
        // fails.
        mScope.cancel()
        mRemoteCallbackList.kill()
        mOcrController?.destroy()
        mScreenRecorder?.destroy()
        mScreenRecorder = null
        mOcrController = null
        mProjectionIntent = null
    }
}
