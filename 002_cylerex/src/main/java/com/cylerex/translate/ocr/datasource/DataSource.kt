/*
 * Contract for a frame source that supplies a bitmap, an optional Base64 string, frame metadata
 * and a language string.
 */
package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap
import com.cylerex.translate.base.common.FrameMetadata

interface DataSource {
    fun getSourceBitmap(): Bitmap
    fun getBase64(): String?
    fun getMetaData(): FrameMetadata
    fun getRecognizeLanguage(): String
}
