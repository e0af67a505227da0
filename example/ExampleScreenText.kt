/*
 * Runs the screen-text flow as a host would and prints what the SDK returns at each step. It
 * registers a listener, calls captureFrameSync once to ask for the screen, grants the request, and
 * waits for the service to be ready. It then captures the frame named by example.screen, reads the
 * words under the first area's centre, and rests a finger on the last area until the listener
 * receives the recognized and translated text. Callbacks arrive on other threads and land in
 * volatile fields, which waitFor polls while it runs the main looper.
 */
package com.photo.example

import android.app.AlertDialog
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.cylerex.TranslationController
import com.cylerex.translate.activity.ScreenRecordActivity
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.record.CaptureManager
import com.cylerex.translate.record.CaptureTransResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Example host app for screen text: it captures its screen (the image of the setting `example.screen`, shown
 * through [HostScreen]), prints the text areas the SDK finds, asks for the words under a point, then lets a
 * finger rest on an area and prints the recognized and translated words. `bash build/start.sh screen` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostScreenManager::class, HostScreen::class])
class ExampleScreenText {

    /**
     * Written by listener callbacks on other threads and polled by waitFor on the test thread.
     */
    @Volatile private var ready = false
    @Volatile private var recognized: CaptureTransResult? = null

    @Test
    fun start() {
        // Lets bindService reach the real record service.
        System.setProperty("robolectric.bindRealServices", "true")
        val app = RuntimeEnvironment.getApplication()
        HostScreen.image = BitmapFactory.decodeFile(System.getProperty("example.screen"))

        // The host's part.
        BaseApp.initialize(app)
        TranslationController.initialize(System.getProperty("example.key", ""), System.getProperty("example.secret", ""))
        // Registered before the first capture so readiness and recognition callbacks are not
        // missed.
        TranslationController.setTextRecognizeListener(object : TranslationController.TextRecognizeListener {
            override val transTargetLanguage = System.getProperty("example.language", "fr")
            override fun onAreaConfirmed(rect: Rect) = println("finger rests on $rect")
            override fun onRecognized(index: Int, result: CaptureTransResult) { recognized = result }
            override fun onRecoginzedFail() = println("recognition failed")
            override fun onRecognizeServiceReady() { ready = true }
        })
        // Without permission, this capture only starts the permission screen that is opened next.
        println("first capture: status ${TranslationController.captureFrameSync(app).status} (asks for the screen)")

        // The device's part: the user allows the screen capture.
        val screen = Robolectric.buildActivity(ScreenRecordActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the click's posted work; answering the started request with RESULT_OK gives
        // HostScreenManager a granted projection.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        waitFor { ready }

        val capture = TranslationController.captureFrameSync(app)
        println("capture: status ${capture.status}, text areas ${capture.rects}")
        // first() throws if the capture found no text areas.
        val area = capture.rects!!.first()
        // Declared Any? to hold whatever doTextRecognize returns; waitFor ends once it is
        // non-null.
        var words: Any? = null
        CoroutineScope(Dispatchers.Main).launch { words = TranslationController.doTextRecognize(area.centerX(), area.centerY(), capture) }
        waitFor { words != null }
        println("words under (${area.centerX()}, ${area.centerY()}): $words")

        // The user's part: press, drag, and rest the finger on the last area.
        val last = capture.rects!!.last()
        val t = SystemClock.uptimeMillis()
        touch(t, t, MotionEvent.ACTION_DOWN, 100f, 600f)
        touch(t, t + 20, MotionEvent.ACTION_MOVE, 100f, 660f)
        // A press and a 60-pixel drag on a prepared service capture a frame; the wait ends when
        // the manager holds the picture.
        waitFor { (TranslationController.captureManager as CaptureManager).mCurrentState == CaptureManager.STATE_CAPTURED_PIC }
        // Up to five moves onto the last area's centre, 200 ms apart in event time starting 1200
        // ms after the press, each sent only while nothing has been recognized.
        for (i in 1..5) if (recognized == null) touch(t, t + 1000 + i * 200, MotionEvent.ACTION_MOVE, last.exactCenterX(), last.exactCenterY())
        waitFor { recognized != null }
        // Prints the OCR blocks and the translated texts of every recognized index.
        println("recognized: ${recognized!!.ocrResultMap?.values}; translated: ${recognized!!.transMap?.values?.map { it.result?.texts }}")
        // Lifting the finger ends the gesture before the service is unbound.
        touch(t, t + 2500, MotionEvent.ACTION_UP, last.exactCenterX(), last.exactCenterY())
        TranslationController.destroyRecognizeService()
    }
}
