/*
 * Declares preparing a bitmap, exposing it for recognition, drawing translations over it, and
 * releasing it.
 */
package com.cylerex.translate.render

import android.graphics.Bitmap
import com.cylerex.translate.ocr.Recognizer

interface Render {
    fun initialize(originalBitmap: Bitmap)
    fun getOcrBitmap(): Bitmap
    suspend fun renderOverlay(translator: Recognizer, transResult: List<String?>): Bitmap?
    fun release()
}
