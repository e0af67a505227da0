/*
 * Declares how translated strings are rendered over a bitmap, using OCR blocks and frame metadata,
 * and returns the resulting bitmap.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.ocr.result.OcrResult

interface TextDrawer {
    fun draw(background: Bitmap, frameMetadata: FrameMetadata, ocrResult: OcrResult, transResult: List<String?>): Bitmap
}
