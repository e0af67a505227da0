/*
 * Suspends to get one screen bitmap from a MediaProjection; stopRecord and destroy release the
 * capture resources.
 */
package com.cylerex.translate.record

import android.graphics.Bitmap
import android.media.projection.MediaProjection

interface IScreenRecorder {
    suspend fun acquireLatestImage(projection: MediaProjection): Bitmap?
    fun stopRecord()
    fun destroy()
}
