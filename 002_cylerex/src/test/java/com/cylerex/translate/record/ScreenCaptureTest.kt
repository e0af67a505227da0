/*
 * Drives screen capture end to end the way a host does, with HostScreenManager and HostScreen
 * standing in for the system's projection. The main test walks CaptureManager through its states.
 * A drag before permission asks for it, and a denial returns to STATE_INITIALIZE. A grant binds
 * the real record service and reaches STATE_SERVICE_PREPARED. captureFrameSync then finds two text
 * areas, doTextRecognize reads one, and a finger resting on the other triggers recognition and
 * translation through the listener. Two smaller tests check how rectangles from the service are
 * grown, clamped and merged, and that CaptureResult's parcel read overwrites whatever fields it
 * held before.
 */
package com.cylerex.translate.record

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import com.cylerex.TranslationController
import com.cylerex.stubs.ocr.Tesseract
import com.cylerex.translate.activity.ScreenRecordActivity
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.ocr.OcrTestSupport
import com.photo.example.HostScreen
import com.photo.example.HostScreenManager
import com.photo.example.touch
import com.photo.example.waitFor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Screen capture, recognition and translation through TranslationController as a host calls it; the host's screen is [HostScreen]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = [35], qualifiers = "w360dp-h640dp-xhdpi", shadows = [HostScreenManager::class, HostScreen::class])
class ScreenCaptureTest {

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Destroys the service whenever a manager is still set, so a test that fails midway leaves
        // no bound service behind.
        if (TranslationController.captureManager != null) TranslationController.destroyRecognizeService()
    }

    @Test
    fun captureRecognizeAndTranslate() {
        val server = OcrTestSupport.startServer()
        // Lets bindService reach the real record service; cleared in finally so later tests are
        // unaffected.
        System.setProperty("robolectric.bindRealServices", "true")
        BaseApp.initialize(app)
        // 720x1280 is the configured w360dp-h640dp screen at xhdpi's factor of 2, so touch
        // coordinates and image pixels coincide.
        HostScreen.image = screen(720, 1280)
        val listener = Listener()
        // Registered before any capture so the ready, confirmed and recognized callbacks are all
        // seen.
        TranslationController.setTextRecognizeListener(listener)
        try {
            // a drag asks for the screen: deny, then grant
            var t = SystemClock.uptimeMillis()
            // With no projection yet, a press and a 60-pixel drag make the manager ask for the
            // screen.
            touch(t, t, MotionEvent.ACTION_DOWN, 100f, 600f)
            touch(t, t + 20, MotionEvent.ACTION_MOVE, 100f, 660f)
            assertEquals(CaptureManager.STATE_ASKING_PERMISSION, manager().mCurrentState)
            assertTrue(clickDialog(AlertDialog.BUTTON_NEGATIVE).isFinishing)
            assertEquals(CaptureManager.STATE_INITIALIZE, manager().mCurrentState)
            // After the denial, captureFrameSync reports START_CAPTURE_PERMISSION_REQUEST; the
            // permission screen started then is the one clickDialog opens next.
            touch(t, t + 40, MotionEvent.ACTION_UP, 100f, 660f)
            assertEquals(START_CAPTURE_PERMISSION_REQUEST, TranslationController.captureFrameSync(app).status)
            val activity = clickDialog(AlertDialog.BUTTON_POSITIVE)
            // The granted dialog starts the system capture request; answering it with RESULT_OK
            // lets HostScreenManager return a projection of HostScreen.
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
            // The service reports readiness on another thread, which is why ready is volatile.
            waitFor { listener.ready }
            assertEquals(CaptureManager.STATE_SERVICE_PREPARED, manager().mCurrentState)

            val result = TranslationController.captureFrameSync(app)
            assertEquals(CAPTURE_BITMAP_SUCCESS, result.status)
            val rects = result.rects!!
            assertEquals(rects.toString(), 2, rects.size)
            // The area is chosen by containing AREA_A's centre, since the order of the found rects
            // is not assumed.
            val hello = rects.first { it.contains(AREA_A.centerX(), AREA_A.centerY()) }
            val words = await { TranslationController.doTextRecognize(hello.centerX(), hello.centerY(), result) }
            assertEquals("HELLO WORLD", words!!.blocks.joinToString(" ") { it.text }.trim())
            // (5, 640) is white screen, left of both areas (AREA_A starts at x=40, AREA_B at
            // x=300), so no words are returned.
            assertNull(await { TranslationController.doTextRecognize(5, 640, result) })
            // A result that carries only the PROCESSOR_BITMAP_FAIL status makes doTextRecognize
            // throw; await rethrows it on the test thread.
            assertThrows(IllegalStateException::class.java) {
                await { TranslationController.doTextRecognize(hello.centerX(), hello.centerY(), CaptureResult(PROCESSOR_BITMAP_FAIL)) }
            }

            // a gesture: down, a drag that captures, then resting on the second area
            t = SystemClock.uptimeMillis()
            touch(t, t, MotionEvent.ACTION_DOWN, 100f, 600f)
            touch(t, t + 20, MotionEvent.ACTION_MOVE, 100f, 660f)
            // Once the service is prepared, the same press and drag capture a frame, and the next
            // moves act on that picture.
            waitFor { manager().mCurrentState == CaptureManager.STATE_CAPTURED_PIC }
            // a fast leftward drag across the first area picks nothing
            touch(t, t + 500, MotionEvent.ACTION_MOVE, 500f, 170f)
            touch(t, t + 520, MotionEvent.ACTION_MOVE, 200f, 170f)
            assertNull(listener.confirmed)
            // Rests on AREA_B's centre with up to five moves, 200 ms apart in event time from 1200
            // ms after the press, and stops once an area is confirmed.
            for (i in 1..5) {
                if (listener.confirmed == null) {
                    touch(t, t + 1000 + i * 200, MotionEvent.ACTION_MOVE, AREA_B.exactCenterX(), AREA_B.exactCenterY())
                }
            }
            // Waits for either callback; on failure recognized stays null and the !! below fails
            // the test.
            waitFor { listener.recognized != null || listener.failed }
            val (index, trans) = listener.recognized!!
            assertTrue(listener.confirmed!!.contains(AREA_B.centerX(), AREA_B.centerY()))
            // The same index keys the translation and the OCR result of the recognized area.
            assertEquals("bon matin", trans.transMap!![index]!!.result!!.texts!!.joinToString(" ").lowercase())
            assertEquals("GOOD MORNING", trans.ocrResultMap!![index]!!.blocks.joinToString(" ") { it.text }.trim())
            // after a recognition, a fast leftward drag across the first area starts none
            listener.confirmed = null
            touch(t, t + 2400, MotionEvent.ACTION_MOVE, 500f, 170f)
            touch(t, t + 2420, MotionEvent.ACTION_MOVE, 200f, 170f)
            assertNull(listener.confirmed)
            // Lifting the finger returns the manager to STATE_SERVICE_PREPARED and drops the
            // captured result.
            touch(t, t + 2500, MotionEvent.ACTION_UP, AREA_B.exactCenterX(), AREA_B.exactCenterY())
            assertEquals(CaptureManager.STATE_SERVICE_PREPARED, manager().mCurrentState)
            assertNull(manager().mLastResult)

            // destroying the service unbinds it
            val connection = manager()
            TranslationController.destroyRecognizeService()
            assertTrue(shadowOf(app).unboundServiceConnections.contains(connection))
        } finally {
            System.clearProperty("robolectric.bindRealServices")
            OcrTestSupport.stopServer(server)
        }
    }

    @Test
    fun fastAnalyzeAreaGrowsClampsAndMerges() {
        // The first call creates the captureManager that manager() casts; its status is ignored.
        TranslationController.captureFrameSync(app)
        val rects = listOf(
            Rect(2, 10, 50, 40),   // grows to (-6,2,58,48), clamped to (0,2,58,48)
            Rect(55, 10, 90, 40),  // grows to (47,2,98,48): overlaps the first, merged
            Rect(10, 56, 20, 60),  // grows to (2,48,28,68): only shares an edge, kept
            Rect(90, 90, 99, 99),  // grows past the corner, clamped to (82,82,100,100)
        )
        // Hands the manager a fake binder directly, so captureFrameSync returns these rects on a
        // 100x100 bitmap without a real service.
        manager().onServiceConnected(null, object : IRecordService.Stub() {
            override fun registerListener(client: IRecordListener) {}
            override fun captureFrameSync() =
                CaptureResult(CAPTURE_BITMAP_SUCCESS, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), rects)
            override fun destroyService() {}
        })
        // The merged rectangle takes the place of the first of its pair, and the others keep their
        // input order.
        assertEquals(
            listOf(Rect(0, 2, 98, 48), Rect(2, 48, 28, 68), Rect(82, 82, 100, 100)),
            TranslationController.captureFrameSync(app).rects
        )
    }

    @Test
    fun captureResultReadsItsParcelBack() {
        val rects = listOf(Rect(1, 2, 3, 4), Rect(5, 6, 7, 8))
        // Two results are written back to back and the position is rewound, so the reads below
        // take them in order.
        val parcel = Parcel.obtain()
        CaptureResult(1, null, rects).writeToParcel(parcel, 0)
        CaptureResult(2).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // into a result without rects, then into one with other rects: each takes what was written
        val first = CaptureResult().apply { readFromParcel(parcel) }
        // Starts with a non-null rect list; reading the second result leaves it null, so read
        // overwrites and does not keep earlier values.
        val second = CaptureResult(0, null, listOf(Rect())).apply { readFromParcel(parcel) }
        assertEquals(rects, first.rects)
        assertEquals(2, second.status)
        assertNull(second.rects)
        parcel.recycle()
    }

    /**
     * The cast exposes mCurrentState and mLastResult, which the assertions read.
     */
    private fun manager() = TranslationController.captureManager as CaptureManager

    /** Opens the permission screen the SDK started and presses a button of its dialog. */
    private fun clickDialog(button: Int): Activity {
        // nextStartedActivity takes the permission intent the SDK started; setup runs the screen,
        // which shows the dialog.
        val activity = Robolectric.buildActivity(
            ScreenRecordActivity::class.java, shadowOf(app).nextStartedActivity
        ).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        // Runs the work the click posted to the main looper before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Runs a suspending call on the main thread, as a host's coroutine does, and waits for it. */
    private fun <T> await(call: suspend () -> T): T {
        // A call that returns null still yields a non-null Result, so waitFor ends; runCatching
        // keeps a thrown error for getOrThrow to rethrow here.
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { call() } }
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    /** A white screen with two separate text areas. */
    private fun screen(width: Int, height: Int): Bitmap {
        val screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        canvas.drawColor(Color.WHITE)
        for ((area, text) in listOf(AREA_A to "HELLO WORLD", AREA_B to "GOOD MORNING")) {
            // Each area's text is drawn by Tesseract.writePng into a PNG of the area's size, then
            // decoded and placed at the area's top-left on the white screen.
            val file = File.createTempFile("area", ".png")
            Tesseract.writePng(file, area.width(), area.height(), text)
            canvas.drawBitmap(BitmapFactory.decodeFile(file.path), area.left.toFloat(), area.top.toFloat(), null)
            file.delete()
        }
        return screen
    }

    /**
     * Callbacks may come from other threads while waitFor polls; only ready is marked volatile.
     */
    private class Listener : TranslationController.TextRecognizeListener {
        @Volatile var ready = false
        var confirmed: Rect? = null
        var recognized: Pair<Int, CaptureTransResult>? = null
        var failed = false
        override val transTargetLanguage = "fr"
        override fun onAreaConfirmed(rect: Rect) { confirmed = rect }
        override fun onRecognized(index: Int, result: CaptureTransResult) { recognized = index to result }
        override fun onRecoginzedFail() { failed = true }
        override fun onRecognizeServiceReady() { ready = true }
    }

    companion object {
        /**
         * Pixel coordinates on the 720x1280 screen: AREA_A is 360x100 and AREA_B 380x100, far
         * apart and not overlapping.
         */
        val AREA_A = Rect(40, 120, 400, 220)
        val AREA_B = Rect(300, 800, 680, 900)
    }
}
