/*
 * Contract each capture button mode implements to draw and size.
 */
package com.cylerex.camera.translate.view

import android.graphics.Canvas

interface CaptureButtonState {
    fun onDraw(canvas: Canvas)
    fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
}
