/*
 * Keeps one source bitmap, hands it to an analyzer, and later builds a translated overlay from it.
 * The overlay is built in order: block rectangles from the recognizer's history are re-analyzed on
 * the IO dispatcher, the translations are drawn over the result, and the drawing is rotated back
 * by the frame's rotation. initialize must run before getOcrBitmap or renderOverlay.
 */
package com.cylerex.translate.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.cylerex.translate.base.utils.BitmapUtils
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.ocr.IAnalyzer
import com.cylerex.translate.ocr.Recognizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class TranslatorRender(val context: Context, private val photoAnalyzer: IAnalyzer) : Render {
    private var mOriginBitmap: Bitmap? = null
    override fun initialize(originalBitmap: Bitmap) {
        // Releasing first drops any earlier bitmap and analyzer state before the new ones are set.
        release()
        mOriginBitmap = originalBitmap
        photoAnalyzer.initialize(originalBitmap)
    }

    override fun getOcrBitmap(): Bitmap {
        // Throws IllegalStateException if called before initialize or after release.
        return checkNotNull(mOriginBitmap)
    }


    override fun release() {
        mOriginBitmap = null
        photoAnalyzer.cleanUp()
    }

    override suspend fun renderOverlay(
        translator: Recognizer, transResult: List<String?>
    ): Bitmap? = withContext(Dispatchers.Main) {
        // Returns null when there is no history, no analyzed bitmap, or no frame metadata.
        val history = translator.getHistory() ?: return@withContext null
        // Re-run analysis on the recognized block areas off the main thread
        val bitmapReOcr = async(Dispatchers.IO) {
            val rects = ArrayList<Rect>()
            for (block in history.blocks) {
                rects.add(block.rect)
            }
            photoAnalyzer.postAnalyzeArea(rects.toTypedArray())
        }
        // Fetched on the main dispatcher while the IO task is still running.
        val drawer = photoAnalyzer.getTextDrawer()
        val bitmap = bitmapReOcr.await() ?: return@withContext null
        val drawingOverlayBitmap = drawer.draw(
            bitmap, translator.getFrameMetadata() ?: return@withContext null,
            history, transResult
        )
        // If metadata is missing at this point, the rotation falls back to 0.
        val rotation: Int = translator.getFrameMetadata()?.rotation ?: 0
        val reRotateBitmap: Bitmap =
            BitmapUtils.reRotateBitmap(drawingOverlayBitmap, rotation, Facing.BACK)
        // Recycles the intermediate overlay after rotation, so only reRotateBitmap's result is
        // returned.
        drawingOverlayBitmap.recycle()
        reRotateBitmap
    }
}
