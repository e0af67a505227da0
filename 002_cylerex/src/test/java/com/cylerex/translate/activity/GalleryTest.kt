/*
 * Drives the camera screen's gallery paths in Robolectric, with the stub server started in setUp
 * answering the OCR and translation calls. Each test starts CameraActivity from the intent the SDK
 * hands its host, then either answers the fragment's pick request with a temporary photo, launches
 * with a shared image, or clicks with no gallery app installed. Results are checked by running
 * tesseract on the overlay bitmap, so the assertions look for translated words in a list rather
 * than exact strings. The expected words are German because setUp saves the pair en to de before
 * any activity starts.
 */
package com.cylerex.translate.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.activity.CameraScreenSupport.app
import com.cylerex.translate.activity.CameraScreenSupport.device
import com.cylerex.translate.activity.CameraScreenSupport.eventIds
import com.cylerex.translate.activity.CameraScreenSupport.fragment
import com.cylerex.translate.activity.CameraScreenSupport.launch
import com.cylerex.translate.activity.CameraScreenSupport.pass
import com.cylerex.translate.activity.CameraScreenSupport.photoFile
import com.cylerex.translate.activity.CameraScreenSupport.startFromHost
import com.cylerex.translate.activity.CameraScreenSupport.until
import com.cylerex.translate.activity.CameraScreenSupport.words
import com.cylerex.translate.ocr.OcrTestSupport
import com.photo.translation.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A picked or shared gallery image is translated; no gallery app: a toast. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GalleryTest {
    /**
     * Made fresh for each test; starting it sets the cylerex.server property, and tearDown stops
     * it and clears that property again.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = CameraScreenSupport.startServer()
        // Saves en as source and de as target in the camera preferences, clears the recorded
        // events and registers the analytics receiver that eventIds reads.
        device(source = "en", target = "de")
    }

    @After
    fun tearDown() = OcrTestSupport.stopServer(server)

    /**
     * All three conditions are polled because words casts the overlay's drawable to
     * BitmapDrawable, which would fail while it is still null; the words come back lowercased.
     */
    private fun awaitGalleryResult(fragment: CameraFragment): List<String> {
        val overlay = fragment.requireView().findViewById<ImageView>(R.id.overlay)
        until { fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS && overlay.visibility == View.VISIBLE && overlay.drawable != null }
        return words(overlay)
    }

    @Test
    fun pickedImage() {
        val activity = launch(CameraActivity::class.java, startFromHost()).get()
        val fragment = fragment(activity)!!
        // pass lets 600 ms go by on both the wall clock and the looper clock first, so the click
        // filter accepts the click.
        pass(); fragment.requireView().findViewById<View>(R.id.iv_select_image).performClick()
        // The pick is started for a result through the activity, so the activity's shadow records
        // it.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
        // eventIds idles the main looper before reading, so the gallery click event has reached
        // the receiver that device registered.
        assertTrue(eventIds().contains("PT_gallery_click"))

        // Two printed lines give an 800 by 300 PNG; the four expected German words cover both
        // lines, so text from each line must survive OCR and translation.
        val image = Uri.fromFile(photoFile("Good evening", "Thank you friend"))
        // The translating state is expected right after the result arrives, before until runs the
        // main looper.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(CameraFragment.STATE_TRANSLATING_GALLERY, fragment.currentStatus)
        val shown = awaitGalleryResult(fragment)
        assertTrue(shown.toString(), shown.containsAll(listOf("gut", "abend", "danke", "freund")))
    }

    @Test
    fun sharedImage() {
        val image = Uri.fromFile(photoFile("Hello world"))
        // The share is built on the SDK's own start intent, so the image arrives as EXTRA_STREAM
        // at launch with no pick request and no click.
        val send = startFromHost().setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, image)
        val fragment = fragment(launch(CameraActivity::class.java, send).get())!!
        val shown = awaitGalleryResult(fragment)
        assertTrue(shown.toString(), shown.containsAll(listOf("hallo", "welt")))
    }

    @Test
    fun noGalleryApp() {
        // With checkActivities on, Robolectric refuses to start an intent that no registered
        // activity resolves, so the pick finds no gallery app.
        shadowOf(app).checkActivities(true)
        val fragment = fragment(launch(CameraActivity::class.java, startFromHost()).get())!!
        val root = fragment.requireView()
        pass(); root.findViewById<View>(R.id.iv_select_image).performClick()
        // The fragment shows its in-layout fail toast rather than a system toast, and the status
        // stays on camera.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.fail_toast).visibility)
        assertEquals(app.getString(R.string.gallery_not_found), root.findViewById<TextView>(R.id.fail_toast_text).text.toString())
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        // The toast must be gone within 2100 ms of the click; pass advances the looper clock too,
        // so a delayed hide can run.
        pass(2100)
        assertEquals(View.GONE, root.findViewById<View>(R.id.fail_toast).visibility)
    }
}
