/*
 * Bundles one capture with optional translation and OCR result maps keyed by Int, and a working
 * index that starts at -1.
 */
package com.cylerex.translate.record

import com.cylerex.translate.network.TransResponse
import com.cylerex.translate.ocr.result.OcrResult

data class CaptureTransResult(
    val captureResult: CaptureResult,
    var transMap: MutableMap<Int, TransResponse>? = null,
    var ocrResultMap: MutableMap<Int, OcrResult>? = null
) {
    var workingIndex = -1
}
