/*
 * Reacts to Glide decoding the captured or picked image into the preview. Once the bitmap is ready
 * it shows the preview, fills in default frame metadata when none was set, and starts translation
 * with the current language pair, observed by OcrResultObserver. If decoding fails it shows the
 * fail toast for two seconds through FailToastHider and returns the fragment to camera mode.
 */
package com.cylerex.translate.activity

import android.graphics.Bitmap
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.photo.translation.R
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.logEvent
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.camera.view.controls.PictureFormat

class OcrResourceListener(internal val fragment: CameraFragment) : RequestListener<Bitmap> {
    override fun onResourceReady(
        resource: Bitmap,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        fragment.mPreviewResult?.visibility = View.VISIBLE
        // A missing tag falls back to "en".
        val sourceLang = fragment.sourceLiveData.value
            ?: "en"
        val targetLang = fragment.targetLiveData.value
            ?: "en"

        fragment.showProgressBar()

        // Used when no camera frame set mMetadata: a 1080x1920 bitmap gives width 1080, height
        // 1920, back facing, JPEG and rotation 0.
        if (fragment.mMetadata == null) {
            fragment.mMetadata = FrameMetadata.Builder()
                .setWidth(resource.width)
                .setHeight(resource.height)
                .setCameraFacing(Facing.BACK)
                .setPictureFormat(PictureFormat.JPEG)
                .setRotation(0)
                .build()
        }
        fragment.translateImage(resource, sourceLang, targetLang)
            .observe(fragment.viewLifecycleOwner, OcrResultObserver(this))

        logEvent("Trans_start_translate", hashMapOf("language" to "$sourceLang-$targetLang", "moduleType" to "modulePic"))

        // Returning false lets Glide still put the bitmap into the preview view.
        return false
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        val failToast = fragment.view!!.findViewById<LinearLayout>(R.id.fail_toast)
        failToast?.let {
            it.visibility = View.VISIBLE
        }

        val failToastText = fragment.view!!.findViewById<TextView>(R.id.fail_toast_text)
        failToastText?.let {
            it.text = fragment.getString(R.string.load_image_fail)
        }

        fragment.view!!.findViewById<LinearLayout>(R.id.fail_toast)
            ?.postDelayed(FailToastHider(this), 2000)
        fragment.enterCameraState()
        // Returning false keeps Glide's own failure handling for the target.
        return false
    }
}
