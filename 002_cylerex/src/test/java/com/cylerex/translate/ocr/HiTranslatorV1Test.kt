/*
 * Exercises the trans package's HiTranslator against the stub server: a first call goes to the
 * server, a repeat of the same text comes from the cache with value code 1000, an empty text is
 * never marked cached, and a key other than the server's gets no translation and code 401.
 */
package com.cylerex.translate.ocr

import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.trans.HiTranslator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The v1 translator against the stub server's v1/translate, and its cache. */
@RunWith(RobolectricTestRunner::class)
class HiTranslatorV1Test {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = OcrTestSupport.startServer()
    }

    @After
    fun tearDown() = OcrTestSupport.stopServer(server)

    /**
     * Each call builds a fresh translator for en to de, so a cached answer on the second call
     * comes from state kept outside the instance.
     */
    private fun translator(text: String, key: String = OcrTestSupport.KEY) = HiTranslator.Builder(context)
        .setSourceLanguage("en").setTargetLanguage("de").setText(text).setKey(key).build()

    @Test
    fun executeThenCached() {
        val first = translator("Good morning").execute()
        assertEquals("Gut morgen", first.translation)
        assertFalse(first.isCache)
        val second = translator("Good morning").execute()
        assertEquals("Gut morgen", second.translation)
        assertEquals(1000, second.valueCode)
        assertTrue(second.isCache)
    }

    @Test
    fun emptyTranslationIsNotCached() {
        assertEquals("", translator("").execute().translation)
        assertFalse(translator("").execute().isCache)
    }

    @Test
    fun wrongKey() {
        // The server was started with OcrTestSupport.KEY, so this key is refused.
        val result = translator("Good morning", key = "other").execute()
        assertNull(result.translation)
        assertEquals(401, result.valueCode)
    }
}
