/*
 * Declares an OCR controller that takes an image, reports text regions, clears the image and
 * releases its resources.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Rect

public interface IOcrController {
    fun setImage(bitmap: Bitmap)
    fun getTextRegions(): List<Rect>
    fun clearImage()
    fun destroy()
}
