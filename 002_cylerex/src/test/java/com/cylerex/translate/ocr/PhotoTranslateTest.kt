/*
 * Runs a photo through ImageTranslate and FirebaseRecognizer against a stub server that is started
 * before each test and stopped after it. The happy path translates English to French and then OCRs
 * the output image, so it checks the rendered pixels rather than a returned string. The other
 * tests cover a frame turned a quarter turn, a photo with no text, a missing app key, a rejected
 * signature and an unreachable server. Failures reach the tests as the exception of a Result,
 * never as a thrown error.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import androidx.lifecycle.liveData
import com.cylerex.TranslationController
import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.BitmapUtils
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.ocr.OcrTestSupport.await
import com.cylerex.translate.ocr.OcrTestSupport.metadata
import com.cylerex.translate.ocr.OcrTestSupport.photo
import com.cylerex.translate.ocr.OcrTestSupport.read
import com.cylerex.translate.ocr.datasource.TransParams
import com.cylerex.translate.ocr.exception.NoContentException
import com.photo.translation.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.IOException

/** A photo through Firebase OCR (tesseract), the v2 translator and the render; its error paths. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTranslateTest {
    /**
     * Error messages are compared against this context's string resources, so they follow its
     * locale.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set anew in setUp, so each test has its own server; serverErrors stops it partway through.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = OcrTestSupport.startServer()
    }

    @After
    fun tearDown() = OcrTestSupport.stopServer(server)

    /**
     * Defaults to English into French; metadata(bitmap) describes the frame with the bitmap's own
     * size.
     */
    private fun translate(bitmap: Bitmap, from: String = "en", to: String = "fr"): Result<Bitmap> =
        await(ImageTranslate(context).translate(bitmap, metadata(bitmap), from, to))

    @Test
    fun photoComesBackTranslated() {
        val photo = photo("Hello world", "Good morning friend")
        val result = translate(photo).getOrThrow()
        // The output keeps the photo's size because the translation is drawn over the original
        // picture.
        assertEquals(photo.width, result.width)
        assertEquals(photo.height, result.height)
        val words = read(result).map { it.lowercase() }
        // Each source word must come back as its French word: "Hello world" gives bonjour and
        // monde, "Good morning friend" gives matin and ami; the message prints the words read on
        // failure.
        assertTrue(words.toString(), words.containsAll(listOf("bonjour", "monde", "matin", "ami")))
        // The English words must be gone, so the render covered the source text and did not only
        // add to it.
        assertTrue(words.toString(), "hello" !in words && "morning" !in words)
    }

    @Test
    fun quarterTurnedFrameKeepsItsBoxes() {
        // a portrait frame whose text stands upright after one quarter turn
        val upright = photo("Hello world")
        // Rotation 1 with the back camera turns the upright photo into a portrait frame; the
        // metadata below carries the same rotation so the recognizer can undo it.
        val frame = BitmapUtils.reRotateBitmap(upright, 1, Facing.BACK)
        val recognizer = FirebaseRecognizer(context)
        recognizer.setup(TransParams(FrameMetadata.Builder().setWidth(frame.width).setHeight(frame.height).setRotation(1).build(), "fr"))
        // doOcr suspends, so it is wrapped in a liveData builder for await; single() requires
        // exactly one text block.
        val box = await(liveData { emit(recognizer.doOcr(frame)) }).blocks.single().rect
        // The frame is narrower than the upright photo, so a right edge between the two widths
        // shows the box is given in upright coordinates, not in the frame's.
        assertTrue(box.toString(), box.right > frame.width && box.right < upright.width)
    }

    @Test
    fun photoWithoutText() {
        // photo() with no lines is a blank picture.
        val error = translate(photo()).exceptionOrNull()
        assertTrue(error is NoContentException)
        assertEquals(context.getString(R.string.no_content_identified), error!!.message)
    }

    @Test
    fun noAppKey() {
        // The app key is a global on TranslationController; clearing it still gives a
        // NoContentException, but with its own message instead of the resource string.
        TranslationController.serverAppKey = null
        val error = translate(photo("Hello world")).exceptionOrNull()
        assertTrue(error is NoContentException)
        assertEquals("app key not set", error!!.message)
    }

    @Test
    fun serverErrors() {
        // the server rejects the signature: no result, the translation fails
        TranslationController.initialize(OcrTestSupport.KEY, "wrong-secret")
        val rejected = translate(photo("Hello world")).exceptionOrNull()
        // A rejected request surfaces as the translate_fail resource message.
        assertEquals(context.getString(R.string.translate_fail), rejected!!.message)
        // the server is gone: a network error
        TranslationController.initialize(OcrTestSupport.KEY, OcrTestSupport.SECRET)
        server.stop()
        assertTrue(translate(photo("Hello world")).exceptionOrNull() is IOException)
    }
}
