package com.cylerex.translate.datasource

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.camera.view.CameraView

/**
 * A camera that takes pictures for translation. Results and errors go to the Status set with
 * setStatusCallback.
 */
interface ICameraSource {

    companion object {
        /** onStatusChange value: the torch is on. */
        const val STATE_TORCH_ON = 0

        /** onStatusChange value: the torch is off. */
        const val STATE_TORCH_OFF = 1
    }

    /**
     * Binds the camera view; the camera opens and closes with the lifecycle owner.
     */
    fun initialize(context: Context, cameraView: CameraView, lifecycleOwner: LifecycleOwner)

    fun setStatusCallback(status: Status)

    /**
     * Switches the torch and reports the new state through onStatusChange.
     */
    fun torch(on: Boolean)

    fun takePicture()

    fun release()

    interface Status {
        /**
         * STATE_TORCH_ON or STATE_TORCH_OFF.
         */
        fun onStatusChange(state: Int)

        fun onPicturetaked(data: ByteArray, metadata: FrameMetadata)

        fun cameraInitializeFail(exception: Exception)

        fun onPicturetakeFail(exception: Exception)
    }
}
