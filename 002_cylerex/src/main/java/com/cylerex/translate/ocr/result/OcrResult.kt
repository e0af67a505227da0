/*
 * Holds the blocks from one recognition, kept intact by @Keep.
 */
package com.cylerex.translate.ocr.result

import androidx.annotation.Keep

@Keep
data class OcrResult(
    val blocks: List<Block>
)
