/*
 * Runs the state-engine CameraActivity, started through its companion start, and checks what its
 * CameraFragment shows. One test walks three launches in order on one device: enough disk shows
 * the camera, a low-disk setup shows a DiskAlertDialog whose confirm finishes the activity, and a
 * resolvable com.cylerex.translate.CAMERA activity makes the screen finish and forward its intent.
 * The other test passes a screenshot path and media id through start and checks that the fragment
 * translates them straight away. The server is only started inside the second test.
 */
package com.cylerex.translate.activity

import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.view.View
import android.widget.ImageView
import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.activity.CameraScreenSupport.app
import com.cylerex.translate.activity.CameraScreenSupport.device
import com.cylerex.translate.activity.CameraScreenSupport.fragment
import com.cylerex.translate.activity.CameraScreenSupport.launch
import com.cylerex.translate.activity.CameraScreenSupport.photoFile
import com.cylerex.translate.activity.CameraScreenSupport.until
import com.cylerex.translate.activity.CameraScreenSupport.words
import com.cylerex.translate.ocr.OcrTestSupport
import com.cylerex.translation.dialog.DiskAlertDialog
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.FileInputStream
import com.cylerex.translation.activity.CameraActivity as StateEngineCameraActivity

/** 001's state-engine CameraActivity, started with its companion start, on the one CameraFragment. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StateEngineCameraActivityTest {

    /**
     * Builds a plain host activity, calls the companion start with request code 5 and returns the
     * started intent after checking the code was kept.
     */
    private fun startFromHost(): Intent {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        StateEngineCameraActivity.start(host, 5)
        return shadowOf(host).nextStartedActivityForResult.also { assertEquals(5, it.requestCode) }.intent
    }

    @Test
    fun permissionDiskAndHandOff() {
        // permission granted, room on disk: the camera fragment shows
        device()
        val activity = launch(StateEngineCameraActivity::class.java, startFromHost()).get()
        // The main looper is idled so work queued while the activity started has run before the
        // fragment and dialog are looked up.
        ShadowLooper.idleMainLooper()
        val fragment = fragment(activity)!!
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.btn_control).visibility)
        // With the default 400,000 KB free no disk dialog is added.
        assertNull(activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog"))

        // low disk: the dialog, and its confirm closes
        device(freeKb = 1_000)
        val low = launch(StateEngineCameraActivity::class.java, startFromHost()).get()
        ShadowLooper.idleMainLooper()
        val dialog = low.supportFragmentManager.findFragmentByTag("DiskAlertDialog") as DiskAlertDialog
        // It cannot be dismissed by back or an outside touch; confirm is what closes the screen.
        assertFalse(dialog.isCancelable)
        dialog.requireView().findViewById<View>(R.id.confirm).performClick()
        assertTrue(low.isFinishing)

        // the other translate app answers its intent: the work is handed to it
        val other = ComponentName("com.zaz.translate", "com.zaz.translate.Camera")
        // The component gets an intent filter for the action with CATEGORY_DEFAULT, the category
        // implicit activity starts need to resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(other)
        shadowOf(app.packageManager).addIntentFilterForActivity(other, IntentFilter("com.cylerex.translate.CAMERA").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        val handed = launch(StateEngineCameraActivity::class.java, startFromHost()).get()
        // Checked without idling the main looper, so the hand-off happens while the activity is
        // set up, and the disk stats still left at 1,000 KB do not stop it.
        assertTrue(handed.isFinishing)
        assertEquals("com.cylerex.translate.CAMERA", shadowOf(handed).nextStartedActivity.action)
    }

    @Test
    fun screenshotExtrasReachTheFragment() {
        // Started inside the test, with finally stopping it even when an assertion fails.
        val server: StubServer = CameraScreenSupport.startServer()
        try {
            device(source = "en", target = "fr")
            val shot = photoFile("Hello friend")
            // Media id 7 builds the URI whose stream is served from the photo file.
            val uri = android.content.ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7L)
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(shot) }
            // Called with the application as context, so the started intent is recorded on the
            // application's shadow; it must carry the path as screenshot_path.
            StateEngineCameraActivity.start(app, 0, shot.path, 7L)
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(shot.path, intent.getStringExtra("screenshot_path"))
            val fragment = fragment(launch(StateEngineCameraActivity::class.java, intent).get())!!
            // The fragment is already translating right after launch.
            assertEquals(CameraFragment.STATE_TRANSLATING_GALLERY, fragment.currentStatus)
            val overlay = fragment.requireView().findViewById<ImageView>(R.id.overlay)
            until { fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS && overlay.visibility == View.VISIBLE && overlay.drawable != null }
            assertTrue(words(overlay).containsAll(listOf("bonjour", "ami")))
        } finally {
            OcrTestSupport.stopServer(server)
        }
    }
}
