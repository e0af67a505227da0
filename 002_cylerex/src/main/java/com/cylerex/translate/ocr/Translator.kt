/*
 * Defines an OCR component: setup supplies a bitmap and optional metadata, doOcr recognizes it,
 * and getters return the last result and metadata.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.ocr.result.OcrResult

interface Translator {
    suspend fun doOcr(targetLanguage: String): OcrResult

    fun getHistory(): OcrResult?

    fun setup(sourceBitmap: Bitmap, metadata: FrameMetadata?)

    fun getFrameMetadata(): FrameMetadata?
}
