/*
 * Checks how OcrDispatcher picks a recognizer from the source language and the Google OCR setting:
 * Russian goes to FirebaseRecognizer with it off and to GoogleRecognizer with it on, while English
 * stays with FirebaseRecognizer. A photo is then translated from ru to fr through ImageTranslate,
 * with the stub server answering the Google request, and the result bitmap is read back with
 * tesseract.
 */
package com.cylerex.translate.ocr

import com.cylerex.TranslationController
import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.ocr.OcrTestSupport.await
import com.cylerex.translate.ocr.OcrTestSupport.metadata
import com.cylerex.translate.ocr.OcrTestSupport.photo
import com.cylerex.translate.ocr.OcrTestSupport.read
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** googleOcrEnable sends a Google-only source language to Google Cloud Vision (the stub server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoogleOcrTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = OcrTestSupport.startServer()
    }

    @After
    fun tearDown() {
        // Turning Google OCR back on keeps later tests on the default even when an assertion fails
        // while it is off.
        TranslationController.googleOcrEnable(true)
        OcrTestSupport.stopServer(server)
    }

    @Test
    fun googleOnlyLanguageGoesToGoogleVision() {
        TranslationController.googleOcrEnable(false)
        assertTrue(OcrDispatcher.dispatchOcrTranslator(context, "ru") is FirebaseRecognizer)
        TranslationController.googleOcrEnable(true)
        assertTrue(OcrDispatcher.dispatchOcrTranslator(context, "ru") is GoogleRecognizer)
        assertTrue(OcrDispatcher.dispatchOcrTranslator(context, "en") is FirebaseRecognizer)

        // Google's lines lose their spaces, so one word a line
        val photo = photo("Hello", "Friend")
        // await runs the main looper until the LiveData has a value, and getOrThrow fails the test
        // if that value is a failure.
        val result = await(ImageTranslate(context).translate(photo, metadata(photo), "ru", "fr")).getOrThrow()
        val words = read(result).map { it.lowercase() }
        assertTrue(words.toString(), words.containsAll(listOf("bonjour", "ami")))
    }
}
