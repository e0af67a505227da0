package com.photo.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import com.cylerex.TranslationController
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import kotlin.concurrent.thread

// The host's part of screen capture (MediaProjection and its frames), which the SDK receives from the
// system: Robolectric shadows that show an image of the host's choosing. Used by ExampleScreenText and the tests,
// with the touch and wait they share.

/** The host's screen capture permission: a granted result gives a projection of [HostScreen]. */
@Implements(MediaProjectionManager::class)
class HostScreenManager {
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent): MediaProjection? =
        if (resultCode != Activity.RESULT_OK) null else ReflectionHelpers.callConstructor(
            MediaProjection::class.java,
            ClassParameter.from(Context::class.java, RuntimeEnvironment.getApplication()),
            ClassParameter.from(IMediaProjection::class.java, null)
        )
}

/** The host's screen: a projection whose virtual display shows [image] until it is stopped. */
@Implements(MediaProjection::class)
class HostScreen {
    @Volatile private var stopped = false

    @Implementation
    fun __constructor__(context: Context, impl: IMediaProjection?, displayManager: DisplayManager?) {}

    @Implementation
    fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?
    ): VirtualDisplay? {
        thread {
            // a frame every 300 ms, as a display keeps sending them, until the reader is closed
            while (!stopped && surface!!.isValid) {
                try {
                    val canvas = surface.lockHardwareCanvas()
                    canvas.drawBitmap(image!!, 0f, 0f, null)
                    surface.unlockCanvasAndPost(canvas)
                } catch (e: RuntimeException) {
                    break
                }
                Thread.sleep(300)
            }
        }
        return null
    }

    @Implementation
    fun stop() {
        stopped = true
    }

    companion object {
        @Volatile var image: Bitmap? = null
    }
}

/** A touch of the host's screen, handed to the SDK as the host's view does, and the main looper run. */
fun touch(down: Long, time: Long, action: Int, x: Float, y: Float) {
    TranslationController.delegateRecTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Runs the main looper until [condition] holds (capture, OCR and translation work on other threads). */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
