package com.cylerex.translate.base.common

import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.camera.view.controls.PictureFormat

/**
 * Describes a picture handed to recognition. rotation is in quarter turns clockwise (0..3, the
 * FirebaseVisionImageMetadata ROTATION_ constants) that make the picture upright; BitmapUtils uses
 * the same convention.
 */
class FrameMetadata private constructor(
    val width: Int,
    val height: Int,
    val rotation: Int,
    val cameraFacing: Facing,
    val pictureFormat: PictureFormat
) {

    class Builder {
        private var width = 0
        private var height = 0
        private var rotation = 0
        private var cameraFacing = Facing.BACK
        private var pictureFormat = PictureFormat.JPEG

        fun setWidth(width: Int) = apply { this.width = width }

        fun setHeight(height: Int) = apply { this.height = height }

        fun setRotation(rotation: Int) = apply { this.rotation = rotation }

        fun setCameraFacing(cameraFacing: Facing) = apply { this.cameraFacing = cameraFacing }

        fun setPictureFormat(pictureFormat: PictureFormat) = apply { this.pictureFormat = pictureFormat }

        fun build(): FrameMetadata {
            return FrameMetadata(width, height, rotation, cameraFacing, pictureFormat)
        }
    }
}
