/*
 * Adapts a CameraView to ICameraSource. initialize configures the view and attaches one listener,
 * whose callbacks turn each picture into bytes plus FrameMetadata and forward them, with errors,
 * to the Status given by setStatusCallback. Until a Status is set, and after release clears it,
 * results and errors are dropped. release also destroys the view, so initialize must run again
 * before any further use.
 */
package com.cylerex.translate.datasource

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.camera.view.CameraException
import com.cylerex.translate.camera.view.CameraListener
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.camera.view.PictureResult
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.camera.view.controls.Flash
import com.cylerex.translate.camera.view.controls.Mode

/**
 * Drives a CameraView. Pictures and errors arrive on the main thread; an error while taking a
 * picture goes to onPicturetakeFail, any other camera error to cameraInitializeFail.
 */
class CameraCompatSource : ICameraSource {

    private var mCameraView: CameraView? = null
    private var mStatus: ICameraSource.Status? = null

    private val mCameraListener = object : CameraListener() {
        // For example, 270 degrees becomes quarter turn 3, and 360 wraps to 0.
        override fun onPictureTaken(result: PictureResult) {
            // The camera gives degrees; FrameMetadata counts quarter turns.
            val metadata = FrameMetadata.Builder()
                .setWidth(result.size.width)
                .setHeight(result.size.height)
                .setRotation(result.rotation / 90 % 4)
                .setCameraFacing(result.facing)
                .setPictureFormat(result.format)
                .build()
            mStatus?.onPicturetaked(result.data, metadata)
        }

        override fun onCameraError(exception: CameraException) {
            // Only REASON_PICTURE_FAILED counts as a failed shot. Every other reason is reported
            // as a camera failure.
            if (exception.reason == CameraException.REASON_PICTURE_FAILED) {
                mStatus?.onPicturetakeFail(exception)
            } else {
                mStatus?.cameraInitializeFail(exception)
            }
        }
    }

    override fun initialize(context: Context, cameraView: CameraView, lifecycleOwner: LifecycleOwner) {
        mCameraView = cameraView.apply {
            // Each initialize resets the view to picture mode, the back camera and flash off.
            mode = Mode.PICTURE
            facing = Facing.BACK
            flash = Flash.OFF
            addCameraListener(mCameraListener)
            setLifecycleOwner(lifecycleOwner)
        }
    }

    override fun setStatusCallback(status: ICameraSource.Status) {
        mStatus = status
    }

    override fun torch(on: Boolean) {
        val cameraView = mCameraView ?: return
        cameraView.flash = if (on) Flash.TORCH else Flash.OFF
        // The reported state is read back from the view after the change, not taken from on.
        mStatus?.onStatusChange(
            if (cameraView.flash == Flash.TORCH) ICameraSource.STATE_TORCH_ON else ICameraSource.STATE_TORCH_OFF
        )
    }

    override fun takePicture() {
        val cameraView = mCameraView
        // Without a view, the failure is reported through the callback instead of being thrown.
        if (cameraView == null) {
            mStatus?.onPicturetakeFail(IllegalStateException("camera source is not initialized"))
            return
        }
        cameraView.takePicture()
    }

    override fun release() {
        mCameraView?.destroy()
        mCameraView = null
        mStatus = null
    }
}
