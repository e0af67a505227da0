/*
 * Declares an OCR engine that takes TransParams in setup, reads a bitmap in the suspend doOcr, and
 * may return no result; it also exposes a type code, history and frame metadata.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.ocr.datasource.TransParams
import com.cylerex.translate.ocr.result.OcrResult

interface Recognizer {

    fun getType(): Int

    fun setup(transParams: TransParams)

    suspend fun doOcr(bitmap: Bitmap): OcrResult?

    fun getHistory(): OcrResult?

    fun getFrameMetadata(): FrameMetadata?
}
