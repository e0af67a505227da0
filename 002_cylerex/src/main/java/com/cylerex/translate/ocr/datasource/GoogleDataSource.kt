/*
 * Wraps a bitmap, an optional Base64 string, frame metadata and a language string as a DataSource,
 * and each getter returns its field as stored.
 */
package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap
import com.cylerex.translate.base.common.FrameMetadata

/**
 * bitmap and metadata are var, so reassigning them changes what later getter calls return; a null
 * sourceBase64 is passed through unchanged.
 */
class GoogleDataSource(
    var bitmap: Bitmap, private var sourceBase64: String?,
    var metadata: FrameMetadata, val targetLanguage: String
) : DataSource {
    override fun getSourceBitmap(): Bitmap {
        return bitmap
    }


    override fun getBase64(): String? {
        return sourceBase64
    }

    override fun getMetaData(): FrameMetadata {
        return metadata
    }

    override fun getRecognizeLanguage(): String {
        return targetLanguage
    }
}
