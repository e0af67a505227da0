/*
 * The first test walks one camera translation from en to fr against a StubServer started in setUp.
 * It covers torch taps through the click filter, the capture, the translated overlay,
 * press-and-hold on the result, and leaving a result by finish and by Back. pass moves time on
 * between taps, and until waits for asynchronous work such as the translation. The second test
 * drives the CaptureButton animation by hand and reads a drawn pixel. Native graphics mode and
 * fixed screen qualifiers give real, repeatable drawing, which words and getPixel rely on.
 */
package com.cylerex.translate.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.animation.Transformation
import android.widget.CheckBox
import android.widget.ImageView
import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.activity.CameraScreenSupport.cameraPicture
import com.cylerex.translate.activity.CameraScreenSupport.device
import com.cylerex.translate.activity.CameraScreenSupport.fragment
import com.cylerex.translate.activity.CameraScreenSupport.launch
import com.cylerex.translate.activity.CameraScreenSupport.pass
import com.cylerex.translate.activity.CameraScreenSupport.startFromHost
import com.cylerex.translate.activity.CameraScreenSupport.until
import com.cylerex.translate.activity.CameraScreenSupport.words
import com.cylerex.translate.base.view.CaptureButton
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.camera.view.controls.Flash
import com.cylerex.translate.ocr.OcrTestSupport
import com.photo.translation.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** On a camera translation: torch, the click filter, finish and Back from a result. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CameraResultTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = CameraScreenSupport.startServer()
        device(source = "en", target = "fr")
    }

    @After
    fun tearDown() {
        OcrTestSupport.stopServer(server)
        // System properties live for the whole JVM, so a picture set through this property is
        // cleared to keep it out of the next test.
        System.clearProperty(CameraView.PICTURE_PROPERTY)
    }

    @Test
    fun torchFilterResultFinishAndBack() {
        // These two lines are the source text whose French words are checked on the overlay below.
        cameraPicture("Hello world", "Good morning friend")
        val activity = launch(CameraActivity::class.java, startFromHost()).get()
        val fragment = fragment(activity)!!
        val root = fragment.requireView()
        val camera = root.findViewById<CameraView>(R.id.preview_container)
        val torch = root.findViewById<CheckBox>(R.id.torch_selector)

        // click filter: taps within 500 ms of resuming or of a dropped tap are dropped
        torch.performClick()
        // The first three taps all fall inside the filter window, each within 500 ms of resuming
        // or of the previous dropped tap, so the flash stays off.
        pass(250); torch.performClick()
        pass(250); torch.performClick()
        assertEquals(Flash.OFF, camera.flash)
        // The check state is set back to unchecked so the first counted tap turns the torch on and
        // the box agrees with it.
        pass(); torch.isChecked = false; torch.performClick()
        assertEquals(Flash.TORCH, camera.flash)
        assertTrue(torch.isChecked)
        pass(); torch.performClick()
        assertEquals(Flash.OFF, camera.flash)
        assertFalse(torch.isChecked)

        // the control button takes the picture; the translated picture lies over the photo
        pass(); root.findViewById<View>(R.id.btn_control).performClick()
        // The state changes at once on the click, while the result only arrives later.
        assertEquals(CameraFragment.STATE_TRANSLATING_CAMERA, fragment.currentStatus)
        val overlay = root.findViewById<ImageView>(R.id.overlay)
        until { fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS && overlay.visibility == View.VISIBLE && overlay.drawable != null }
        val shown = words(overlay)
        // containsAll allows extra words, and the message shows what was read if one is missing.
        assertTrue(shown.toString(), shown.containsAll(listOf("bonjour", "monde", "matin", "ami")))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.iv_preview).visibility)

        // pressing the result shows the original, lifting shows the translation again
        val preview = root.findViewById<View>(R.id.iv_preview)
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(View.GONE, overlay.visibility)
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(View.VISIBLE, overlay.visibility)

        // finish from a result: back to the camera
        pass(); root.findViewById<View>(R.id.iv_finish).performClick()
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(activity.isFinishing)

        // Back from a (failed) result: the camera; Back on the camera, or finish there: close
        fragment.currentStatus = CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null)
        pass()
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertFalse(activity.isFinishing)
        // Once the screen is back on the camera, finish closes it instead of resetting.
        root.findViewById<View>(R.id.iv_finish).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun controlButtonComesBackAfterItsFade() {
        val button = CaptureButton(CameraScreenSupport.app)
        // Zero specs are UNSPECIFIED, so the button measures to its own preferred size before
        // layout.
        button.measure(0, 0)
        button.layout(0, 0, button.measuredWidth, button.measuredHeight)
        // the fade of a translation runs to its end, then the result reverts it
        button.startAnim()
        button.animation.run {
            initialize(button.width, button.height, button.width, button.height)
            // The first call starts the animation clock at 0, so the second is 100 ms in, at the
            // end of the fade.
            getTransformation(0, Transformation())
            getTransformation(100, Transformation())
        }
        button.revertAnim()
        val drawn = Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888)
        button.draw(Canvas(drawn))
        // the outer circle has its full size and opacity again
        assertEquals(255, Color.alpha(drawn.getPixel(button.width / 2, 3)))
    }
}
