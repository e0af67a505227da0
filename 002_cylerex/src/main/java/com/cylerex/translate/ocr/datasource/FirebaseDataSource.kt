/*
 * Wraps a bitmap, its frame metadata and a language string as a DataSource that never offers a
 * Base64 form.
 */
package com.cylerex.translate.ocr.datasource

import android.graphics.Bitmap
import com.cylerex.translate.base.common.FrameMetadata

class FirebaseDataSource(var bitmap: Bitmap, var metadata: FrameMetadata, val targetLanguage: String) : DataSource {
    override fun getSourceBitmap(): Bitmap {
        return bitmap
    }
    /**
     * The return type is Nothing?, so null is the only possible value; callers using the
     * DataSource type still see String?.
     */
    override fun getBase64() : Nothing? {
        return null
    }

    override fun getMetaData(): FrameMetadata {
        return metadata
    }

    override fun getRecognizeLanguage(): String {
        return targetLanguage
    }
}
