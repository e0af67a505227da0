/*
 * Callbacks for a collected bitmap, for readiness, and for recognized text-region rectangles.
 */
package com.cylerex.translate.record

import android.graphics.Bitmap
import android.graphics.Rect

interface RecordEventListener {
    fun collect(bitmap: Bitmap)
    fun onPrepared()
    fun onTextRegionsRecognized(textRegions: List<Rect>)
}
