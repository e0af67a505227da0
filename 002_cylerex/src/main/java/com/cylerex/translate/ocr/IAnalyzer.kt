/*
 * Declares an image analyzer: it is given a bitmap, builds a bitmap for text areas, supplies a
 * text drawer and cleans up.
 */
package com.cylerex.translate.ocr

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * image analyzer interface
 */
interface IAnalyzer {
    fun initialize(bitmap: Bitmap)
    fun cleanUp()
    /**
     * 后期处理分析区域
     */
    fun postAnalyzeArea(rects: Array<Rect>): Bitmap?
    fun getTextDrawer(): TextDrawer
}
