/*
 * Checks the native photo analyzer on a drawn sign: white words on a blue box on a grey page. When
 * text rectangles are filled, every sampled pixel inside must become the box colour exactly, and
 * pixels outside must keep their values. The preprocessor must reduce the sign to pure black and
 * white that OCR still reads as HELLO. The fill test also fixes an order of calls: initialize
 * comes before postAnalyzeArea, cleanUp may be repeated, and postAnalyzeArea after cleanUp throws
 * IllegalStateException.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The native analyzer the render and the region search rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoAnalyzerTest {
    /**
     * Kept as one value so the drawn box and the fill assertions compare against the same exact
     * colour.
     */
    private val blue = Color.rgb(32, 80, 192)

    /** White words on a blue box, on a grey page. */
    private fun sign(): Bitmap {
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(200, 200, 200))
        // The box spans 20..380 by 20..180, leaving a 20-pixel grey margin; the rectangle filled
        // below lies wholly inside it, so blue is the only background around the text.
        canvas.drawRect(20f, 20f, 380f, 180f, Paint().apply { color = blue })
        canvas.drawText("HELLO", 60f, 130f, Paint().apply { color = Color.WHITE; textSize = 64f; isAntiAlias = true })
        return bitmap
    }

    @Test
    fun textAreasTakeTheirBackgroundAndTheRestStays() {
        val analyzer = PhotoAnalyzer(RuntimeEnvironment.getApplication())
        val source = sign()
        analyzer.initialize(source)
        val out = analyzer.postAnalyzeArea(arrayOf(Rect(40, 60, 360, 150)))!!
        assertEquals(source.width, out.width)
        // Every 8th pixel in each direction gives 40 columns (40..352) by 12 rows (60..148), 480
        // samples, each of which must equal blue exactly, so any leftover white or anti-aliased
        // edge fails.
        for (x in 40 until 360 step 8) for (y in 60 until 150 step 8) assertEquals(blue, out.getPixel(x, y))
        // (5, 5) is grey page outside the box and (30, 170) is blue box outside the filled
        // rectangle; both must come through unchanged.
        assertEquals(source.getPixel(5, 5), out.getPixel(5, 5))
        assertEquals(source.getPixel(30, 170), out.getPixel(30, 170))
        // The second cleanUp must not throw; afterwards the analyzer refuses work until it is
        // initialized again.
        analyzer.cleanUp()
        analyzer.cleanUp()
        assertThrows(IllegalStateException::class.java) { analyzer.postAnalyzeArea(arrayOf(Rect(0, 0, 10, 10))) }
    }

    @Test
    fun preprocessorGivesBlackTextOnWhite() {
        val out = PhotoAnalyzer.preprocessor(sign())!!
        // Samples every second pixel in both directions and collects the distinct colours; the set
        // must be exactly black and white, so no grey or blue survives and both colours occur.
        val colours = (0 until out.height step 2).flatMap { y -> (0 until out.width step 2).map { out.getPixel(it, y) } }.toSet()
        assertEquals(setOf(Color.BLACK, Color.WHITE), colours)
        // read returns a list of words, so one of them must be exactly "HELLO" in capitals.
        assertTrue(OcrTestSupport.read(out).contains("HELLO"))
    }
}
