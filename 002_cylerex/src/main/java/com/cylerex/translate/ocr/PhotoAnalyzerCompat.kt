/*
 * Keeps the bitmap given to initialize and hands it back unchanged from postAnalyzeArea, ignoring
 * the rects, while drawing is delegated to a CompatTextDrawer built from the context.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.cylerex.translate.ocr.text.CompatTextDrawer

class PhotoAnalyzerCompat(context: Context) : IAnalyzer {

    private val mTextDrawer = CompatTextDrawer(context)
    override fun getTextDrawer(): TextDrawer {
        return mTextDrawer
    }

    private var mOriginBitmap: Bitmap? = null
    override fun initialize(bitmap: Bitmap) {
        mOriginBitmap = bitmap
    }

    /**
     * Returns null until initialize has been called.
     */
    override fun postAnalyzeArea(rects: Array<Rect>): Bitmap? {
        return mOriginBitmap
    }

    override fun cleanUp() {
    }
}
