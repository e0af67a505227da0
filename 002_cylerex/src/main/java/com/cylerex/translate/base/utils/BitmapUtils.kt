package com.cylerex.translate.base.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import com.cylerex.translate.camera.view.controls.Facing

/**
 * rotation is in quarter turns clockwise (0..3, as FrameMetadata and FirebaseVisionImageMetadata
 * use it). Both functions always return a new bitmap, so callers may recycle their input.
 */
object BitmapUtils {

    /**
     * Turns a picture upright: rotation quarter turns clockwise, then mirrored for the front camera.
     */
    fun rotateBitmap(bitmap: Bitmap, rotation: Int, facing: Facing): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(rotation * 90f)
        if (facing == Facing.FRONT) matrix.postScale(-1f, 1f)
        return transform(bitmap, matrix)
    }

    /**
     * Undoes rotateBitmap: mirrored back for the front camera, then rotation quarter turns
     * counter-clockwise.
     */
    fun reRotateBitmap(bitmap: Bitmap, rotation: Int, facing: Facing): Bitmap {
        val matrix = Matrix()
        if (facing == Facing.FRONT) matrix.postScale(-1f, 1f)
        matrix.postRotate(-rotation * 90f)
        return transform(bitmap, matrix)
    }

    private fun transform(bitmap: Bitmap, matrix: Matrix): Bitmap {
        // createBitmap hands back the same instance for an identity matrix, so copy instead.
        if (matrix.isIdentity) return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
