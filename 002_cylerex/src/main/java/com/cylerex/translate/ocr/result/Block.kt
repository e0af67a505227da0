/*
 * Pairs one piece of recognized text with the Rect bounding it.
 */
package com.cylerex.translate.ocr.result

import android.graphics.Rect
import androidx.annotation.Keep

@Keep
data class Block(
    val text: String,
    val rect: Rect
)
