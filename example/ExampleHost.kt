package com.photo.example

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.cylerex.TranslationController
import com.cylerex.translate.activity.CameraActivity
import com.cylerex.translate.base.BaseApp
import com.photo.translation.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Locale

/**
 * Example host app: the part an app that embeds the SDK writes, run under Robolectric, which plays the
 * device. It initializes the SDK with the key from the settings and opens the camera screen; the device's
 * part (its language, starting the screen it asked for, granting the camera) follows, and the screen is saved
 * as a PNG; then a user presses the shutter and the translated result is saved beside it.
 * build/start.sh runs it with the stub server; the settings are in README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {

    @Test
    fun start() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        // The host's part.
        BaseApp.initialize(host.applicationContext)
        TranslationController.initialize(System.getProperty("example.key", ""), System.getProperty("example.secret", ""))
        TranslationController.startCameraCollection(host, 1)

        // The device's part: its language, the screen the host started, with the camera permission granted.
        Locale.setDefault(Locale.forLanguageTag(System.getProperty("example.language", "fr")))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val png = File(System.getProperty("example.png", "target/example-screen.png"))
        save(screen, png)
        println("camera screen saved to $png")

        // The user's part: look at the screen (it drops taps in its first 500 ms), then press the shutter;
        // the picture is translated and shown over the photo.
        Thread.sleep(600)
        screen.findViewById<View>(R.id.btn_control).performClick()
        val overlay = screen.findViewById<ImageView>(R.id.overlay)
        val end = System.currentTimeMillis() + 90_000
        while (overlay.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val result = File(png.path.replace(".png", "-result.png"))
        save(screen, result)
        println("translated result saved to $result")
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        view.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
