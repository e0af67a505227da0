/*
 * Checks the screenshot entry point: startTranslateFromUri starts CameraActivity with a file path
 * and a media id, the screen begins translating without any click, and the control button finishes
 * the activity once a result is shown. The content resolver is given the photo as the stream for
 * the media URI built from that id, so a read of that URI yields the photo file. Words on the
 * overlay are read back with tesseract and must be French, matching the en to fr pair device
 * saves.
 */
package com.cylerex.translate.activity

import android.content.ContentUris
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import com.cylerex.TranslationController
import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.activity.CameraScreenSupport.app
import com.cylerex.translate.activity.CameraScreenSupport.device
import com.cylerex.translate.activity.CameraScreenSupport.fragment
import com.cylerex.translate.activity.CameraScreenSupport.launch
import com.cylerex.translate.activity.CameraScreenSupport.pass
import com.cylerex.translate.activity.CameraScreenSupport.photoFile
import com.cylerex.translate.activity.CameraScreenSupport.until
import com.cylerex.translate.activity.CameraScreenSupport.words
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileInputStream

/** startTranslateFromUri translates the screenshot at once; leaving the result closes the screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreenshotTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = CameraScreenSupport.startServer()
        device(source = "en", target = "fr")
    }

    @After
    fun tearDown() = OcrTestSupport.stopServer(server)

    @Test
    fun screenshotIsTranslatedAndLeavingCloses() {
        val shot = photoFile("Good night", "Welcome friend")
        // Used both for the registered content URI and for startTranslateFromUri, so the two must
        // agree.
        val id = 42L
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(shot) }

        // Started from the application context, so the intent is recorded on the application's
        // shadow and launched by hand next.
        TranslationController.startTranslateFromUri(app, shot.path, id)
        val intent = shadowOf(app).nextStartedActivity
        val activity = launch(CameraActivity::class.java, intent).get()
        val fragment = fragment(activity)!!
        // Translation is already running right after launch, with no user action.
        assertEquals(CameraFragment.STATE_TRANSLATING_GALLERY, fragment.currentStatus)

        val overlay = fragment.requireView().findViewById<ImageView>(R.id.overlay)
        until { fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS && overlay.visibility == View.VISIBLE && overlay.drawable != null }
        val shown = words(overlay)
        assertTrue(shown.toString(), shown.containsAll(listOf("bon", "nuit", "bienvenue", "ami")))

        assertFalse(activity.isFinishing)
        // On a screenshot result the control button finishes the activity; the pass first
        // satisfies the click filter.
        pass(); fragment.requireView().findViewById<View>(R.id.btn_control).performClick()
        assertTrue(activity.isFinishing)
    }
}
