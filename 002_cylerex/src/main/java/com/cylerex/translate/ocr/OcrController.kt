/*
 * Implements IOcrController by passing each call to a TextRecognitionHelper, which is prepared for
 * "eng" when the controller is built. clearImage stops the helper, and destroy releases it.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Rect

public class OcrController : IOcrController {
    private val textRecognitionHelper = TextRecognitionHelper()

    init {
        textRecognitionHelper.prepareTesseract("eng")
    }

    override fun setImage(bitmap: Bitmap) {
        // 6: page segmentation mode
        textRecognitionHelper.setBitmap(bitmap, 6)
    }

    override fun getTextRegions(): List<Rect> {
        return textRecognitionHelper.getTextRegions()
    }

    override fun clearImage() {
        textRecognitionHelper.stop()
    }

    override fun destroy() {
        textRecognitionHelper.destroy()
    }

}
