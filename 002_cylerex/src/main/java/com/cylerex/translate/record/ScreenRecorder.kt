/*
 * Captures a single screen frame as a Bitmap through a MediaProjection. Construction starts a
 * dedicated HandlerThread whose Handler receives the ImageReader callbacks. acquireLatestImage
 * creates an RGBA reader that holds one image, points a virtual display of the given size and dpi
 * at it, and suspends until a frame arrives. It then converts the frame and calls stopRecord,
 * which releases the display and stops the projection. destroy quits the thread.
 */
package com.cylerex.translate.record

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class ScreenRecorder(
    private var mDpi: Int,
    private var mWidth: Int,
    private var mHeight: Int
) : IScreenRecorder {

    private var mMediaProjection: MediaProjection? = null
    private lateinit var mHandlerThread: HandlerThread
    private var mHandler: Handler? = null
    private var mVirtualDisplay: VirtualDisplay? = null

    companion object {
        private const val TAG = "ScreenRecorder"
    }

    init {
        mHandlerThread = HandlerThread(TAG)
        mHandlerThread.start()
        mHandler = Handler(mHandlerThread.looper)
    }

    override fun destroy() {
        mHandlerThread.quitSafely()
    }

    override fun stopRecord() {
        // The display is released before the projection stops, and both fields are cleared so the
        // next acquireLatestImage sets up fresh ones.
        mVirtualDisplay?.release()
        mMediaProjection?.stop()
        mMediaProjection = null
        mVirtualDisplay = null
    }

    /**
     * Each call makes a new reader and virtual display, and the coroutine resumes with the first
     * image it delivers.
     */
    override suspend fun acquireLatestImage(projection: MediaProjection): Bitmap? =
        suspendCancellableCoroutine { continuation ->
            val imageReader =
                ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 1)
            this@ScreenRecorder.mMediaProjection = projection
            mVirtualDisplay = projection.createVirtualDisplay(
                "$TAG-display",
                mWidth,
                mHeight,
                mDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                imageReader.surface,
                null,
                null
            )
            val availableListener = ImageReader.OnImageAvailableListener {
                Log.d("cjslog", "continuation")
                // use closes the ImageReader once the conversion finishes or throws.
                continuation.resume(it.use {
                    val image: Image? = try {
                        it.acquireLatestImage()
                    } catch (e: IllegalStateException) {
                        Log.d("cjslog", "e", e)
                        e.printStackTrace()
                        null
                    }
                    // A null or failed acquire throws on the handler thread instead of resuming
                    // the coroutine with null.
                    if (image == null) {
                        throw RuntimeException("image get null")
                    }
                    val width = image.width
                    val height = image.height
                    val plane = image.planes[0]
                    val buffer = plane.buffer
                    val pixelStride = plane.pixelStride
                    val rowStride = plane.rowStride
                    // rowStride can exceed pixelStride times width. For example, width 1080,
                    // pixelStride 4 and rowStride 4352 give a rowPadding of 32 bytes. The bitmap
                    // is then 1088 pixels wide, so copyPixelsFromBuffer reads each padded row.
                    val rowPadding = rowStride - pixelStride * width
                 Bitmap.createBitmap(
                        width + rowPadding / pixelStride,
                        height,
                        Bitmap.Config.ARGB_8888
                    ).apply {
                     Log.d("cjslog", "get bitmap success")
                     copyPixelsFromBuffer(buffer)
                 }
                })
                // This runs after resume, so one delivered frame tears down the display and the
                // projection.
                stopRecord()
            }
            imageReader.setOnImageAvailableListener(
                availableListener,
                mHandler
            )
        }
}
