package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.lifecycle.LiveData
import com.cylerex.TranslationController
import com.cylerex.stubs.ocr.Tesseract
import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.network.HiTranslator
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Starts the stub server on a free loopback port and points `cylerex.server` at it. */
object OcrTestSupport {
    const val KEY = "test-key"
    const val SECRET = "test-secret"

    fun startServer(): StubServer {
        val server = StubServer(0, KEY, SECRET).start()
        System.setProperty("cylerex.server", server.baseUrl)
        // the v2 client is a singleton that reads the setting when it is made
        HiTranslator::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        TranslationController.initialize(KEY, SECRET)
        return server
    }

    fun stopServer(server: StubServer) {
        server.stop()
        System.clearProperty("cylerex.server")
    }

    /** A photo of black printed lines on white, decoded as Android decodes a picture. */
    fun photo(vararg lines: String): Bitmap {
        val file = File.createTempFile("photo", ".png")
        Tesseract.writePng(file, 800, 150 * lines.size.coerceAtLeast(1), *lines)
        return BitmapFactory.decodeFile(file.path).also { file.delete() }
    }

    fun metadata(bitmap: Bitmap): FrameMetadata =
        FrameMetadata.Builder().setWidth(bitmap.width).setHeight(bitmap.height).setRotation(0).build()

    /** The words tesseract reads on a bitmap. */
    fun read(bitmap: Bitmap): List<String> {
        val file = File.createTempFile("result", ".png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Tesseract.run(file, "en", 3).map { it.text }.also { file.delete() }
    }

    /** Observes the LiveData and runs the main looper until it has a value. */
    fun <T> await(liveData: LiveData<T>, timeoutMs: Long = 60_000): T {
        var value: T? = null
        liveData.observeForever { value = it }
        val end = System.currentTimeMillis() + timeoutMs
        while (value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return value ?: throw AssertionError("no value within $timeoutMs ms")
    }
}
