package com.cylerex.translate.activity

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.stubs.ocr.Tesseract
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.ocr.OcrTestSupport
import com.photo.translation.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

/** What the camera-screen tests share: the device, the SDK start, waiting, reading a result. */
object CameraScreenSupport {
    val app get() = RuntimeEnvironment.getApplication()
    val events = mutableListOf<Intent>()

    /** A device with the camera permission, [freeKb] KB free on external storage and the SDK set up. */
    fun device(freeKb: Long = 400_000, permission: Boolean = true, source: String = "en", target: String = "fr") {
        BaseApp.initialize(app)
        if (permission) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, (freeKb / 4).toInt(), (freeKb / 4).toInt())
        app.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE).edit()
            .putString("key_source_lang", source).putString("key_target_lang", target).commit()
        events.clear()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events.add(intent)
            }
        }, IntentFilter("ACTION_DATA_ANALYSIS"))
    }

    fun eventIds(): List<String?> {
        shadowOf(Looper.getMainLooper()).idle()
        return events.map { it.getStringExtra("EXTRA_EVENT_ID") }
    }

    /** The camera picture setting pointing at a photo of printed [lines]. */
    fun cameraPicture(vararg lines: String): File = photoFile(*lines).also {
        System.setProperty(CameraView.PICTURE_PROPERTY, it.path)
    }

    fun photoFile(vararg lines: String): File =
        File.createTempFile("photo", ".png").also { Tesseract.writePng(it, 800, 150 * lines.size, *lines) }

    /** Starts the screen as the host does and returns the intent the SDK started. */
    fun startFromHost(requestCode: Int = 7): Intent {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        com.cylerex.TranslationController.startCameraCollection(host, requestCode)
        return shadowOf(host).nextStartedActivityForResult.intent
    }

    fun <A : AppCompatActivity> launch(type: Class<A>, intent: Intent): ActivityController<A> =
        Robolectric.buildActivity(type, intent).setup()

    fun fragment(activity: AppCompatActivity): CameraFragment? =
        activity.supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment

    /** Lets [ms] pass on the wall clock (the click filter's) and on the main looper's clock. */
    fun pass(ms: Long = 600) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the main looper until [done] holds (OCR, translation and Glide work on other threads). */
    fun until(timeoutMs: Long = 90_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (!done()) {
            if (System.nanoTime() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The words tesseract reads in what an image view shows. */
    fun words(view: ImageView): List<String> {
        val bitmap = (view.drawable as BitmapDrawable).bitmap
        val file = File.createTempFile("shown", ".png")
        file.outputStream().use { bitmap.copy(Bitmap.Config.ARGB_8888, false).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Tesseract.run(file, "eng", 3).map { it.text.lowercase() }.also { file.delete() }
    }

    fun startServer() = OcrTestSupport.startServer()
}
