/*
 * Runs TestActivity with CameraView fed a PNG named by CameraView.PICTURE_PROPERTY, which tearDown
 * clears so no later test sees the fake picture. After the button click, the test pumps the main
 * looper until the processed view gets a drawable, then checks the views' visibility, the sizes of
 * the two bitmaps and that they are distinct objects. Taps on either image then toggle the
 * processed view.
 */
package com.cylerex.translate.test

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.cylerex.translate.camera.view.CameraView
import com.photo.translation.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The camera test screen shows the camera's picture and its native-processed copy side
 * by side, and taps toggle the processed one.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TestActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() {
        System.clearProperty(CameraView.PICTURE_PROPERTY)
    }

    @Test
    fun snapshotShowsOriginalAndProcessedAndTapsToggle() {
        // Dark printed words on a light page as the camera's picture.
        val picture = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888)
        Canvas(picture).apply {
            drawColor(Color.WHITE)
            drawText("HELLO WORLD", 20f, 90f, Paint().apply { color = Color.BLACK; textSize = 40f })
        }
        val file = folder.newFile("picture.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // CameraView takes its picture from this path, in place of a real camera.
        System.setProperty(CameraView.PICTURE_PROPERTY, file.path)

        val context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(
            TestActivity::class.java, Intent(context, TestActivity::class.java)
        ).setup().get()
        // imageView3 shows the original picture and imageView4 the processed one.
        val original = activity.findViewById<ImageView>(R.id.imageView3)
        val processed = activity.findViewById<ImageView>(R.id.imageView4)

        activity.findViewById<Button>(R.id.button).performClick()
        // The picture arrives on the main looper; decoding and dealPicture run on the IO dispatcher.
        val deadline = System.currentTimeMillis() + 20_000
        // The loop ends as soon as a processed drawable appears; after 20 seconds it gives up, and
        // the assertions below fail instead of hanging.
        while (processed.drawable == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.camera).visibility)
        assertEquals(View.VISIBLE, original.visibility)
        assertEquals(View.VISIBLE, processed.visibility)
        val shown = (original.drawable as BitmapDrawable).bitmap
        // The original is shown at the picture's full 320x160.
        assertEquals(320, shown.width)
        assertEquals(160, shown.height)
        val dealt = (processed.drawable as? BitmapDrawable)?.bitmap
        assertNotNull("processed image shown", dealt)
        assertEquals(320, dealt!!.width)
        // Equal width alone could be the same bitmap; assertNotSame requires a separate processed
        // object.
        assertNotSame(shown, dealt)

        // A tap on the original hides the processed image and a second tap shows it again; a tap
        // on the processed image hides it.
        original.performClick()
        assertEquals(View.INVISIBLE, processed.visibility)
        original.performClick()
        assertEquals(View.VISIBLE, processed.visibility)
        processed.performClick()
        assertEquals(View.INVISIBLE, processed.visibility)
    }
}
