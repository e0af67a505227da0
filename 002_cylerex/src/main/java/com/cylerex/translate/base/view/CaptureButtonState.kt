/*
 * Hooks through which CaptureButton lets its current state measure and draw.
 */
package com.cylerex.translate.base.view

import android.graphics.Canvas

interface CaptureButtonState {
    fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)

    fun onDraw(canvas: Canvas)
}
