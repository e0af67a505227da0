package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Environment
import com.googlecode.tesseract.android.TessBaseAPI

/**
 * Finds the text regions of an image with tesseract: prepareTesseract once, then setBitmap and
 * getTextRegions per image.
 */
class TextRecognitionHelper {

    private var mTessApi: TessBaseAPI? = null

    fun prepareTesseract(lang: String) {
        // tess-two reads <data path>/tessdata/<lang>.traineddata
        val dataPath = Environment.getExternalStorageDirectory().absolutePath + "/tesseract/"
        val api = TessBaseAPI()
        if (!api.init(dataPath, lang)) {
            throw IllegalStateException("tesseract init fail: $lang")
        }
        mTessApi = api
    }

    fun setBitmap(bitmap: Bitmap, pageSegMode: Int) {
        val api = checkNotNull(mTessApi) { "tesseract not prepared" }
        api.setPageSegMode(pageSegMode)
        api.setImage(bitmap)
    }

    /**
     * One rect per recognized line of text, in bitmap pixels; empty when no text was found.
     */
    fun getTextRegions(): List<Rect> {
        val api = checkNotNull(mTessApi) { "tesseract not prepared" }
        // recognition runs here; the iterator walks its result
        api.getUTF8Text()
        val iterator = api.resultIterator ?: return emptyList()
        val level = TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE
        val rects = ArrayList<Rect>()
        iterator.begin()
        do {
            val rect = iterator.getBoundingRect(level)
            if (!rect.isEmpty) {
                rects.add(rect)
            }
        } while (iterator.next(level))
        iterator.delete()
        return rects
    }

    fun stop() {
        mTessApi?.stop()
        mTessApi?.clear()
    }

    fun destroy() {
        mTessApi?.end()
        mTessApi = null
    }
}
