/*
 * Runs on-device Firebase text recognition on a bitmap and turns each detected text block into a
 * Block whose bounds are clamped inside the image. setup must run before doOcr or
 * getFrameMetadata, because mTransParams is lateinit and its frame metadata supplies the rotation.
 * doOcr rotates the bitmap, suspends until the detector's success or failure listener resumes it,
 * and then stores the result for getHistory.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.util.Log
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.photo.translation.R
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.BitmapUtils
import com.cylerex.translate.base.utils.TYPE_FIREBASE
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.ocr.datasource.TransParams
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.OcrResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class FirebaseRecognizer(val context: Context) : Recognizer {

    /**
     * Set only by setup; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var mTransParams: TransParams
    /**
     * Holds the latest successful doOcr result and stays null until the first one; a failed run
     * keeps the previous value.
     */
    private var ocrHistory: OcrResult? = null

    companion object {
        const val TAG = "Recognizer"
    }

    override fun getFrameMetadata(): FrameMetadata? {
        return mTransParams.metaData
    }

    override fun setup(transParams: TransParams) {
        this.mTransParams = transParams
    }

    /**
     * Wraps the detector's Task callbacks in a suspend call. An empty result is turned into a
     * NoContentException with a localized message, so a normal return always carries at least one
     * text block.
     */
    private suspend fun detectorVisionImage(image: FirebaseVisionImage) = suspendCoroutine<FirebaseVisionText> { cont ->
        val detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer()
        detector.processImage(image)
            .addOnSuccessListener { results ->
                if (results.textBlocks.isEmpty()) {
                    Log.d("ocr_translate", "success with no content")
                    cont.resumeWithException(NoContentException(context.getString(R.string.no_content_identified)))
                } else {
                    Log.d("ocr_translate", "success with text blocks, size:${results.textBlocks.size}")
                    cont.resume(results)
                }
            }
            .addOnFailureListener { exception ->
                Log.d("ocr_translate", "detect vision image fail", exception)
                cont.resumeWithException(exception)
            }
    }

    override suspend fun doOcr(sourceBitmap: Bitmap): OcrResult {
        Log.d(TAG, "start firebase ocr")
        // Only the rotation of this metadata is read below; when there is no frame metadata, the
        // rotation is 0 and the bitmap is not turned.
        val visionImageMetadata = FirebaseVisionImageMetadata.Builder()
            .setFormat(ImageFormat.NV21)
            .setWidth(sourceBitmap.width)
            .setHeight(sourceBitmap.height)
            .setRotation(getFrameMetadata()?.rotation ?: 0)
            .build()
        // Block boxes are in the coordinates of this rotated bitmap, so the clamp limits below come
        // from its width and height.
        val ocrBitmap = BitmapUtils.rotateBitmap(sourceBitmap, visionImageMetadata.rotation, Facing.BACK)
        val visionImage = FirebaseVisionImage.fromBitmap(ocrBitmap)
        val result = detectorVisionImage(visionImage)
        val ocrResultList = arrayListOf<Block>()

        // Clamp each block's bounds into the image area
        result.textBlocks.forEach { textBlock ->
            textBlock.boundingBox?.let {
                // A left or top edge at or below 0 becomes 1 rather than 0; for example, left -5
                // or left 0 both give 1.
                val left = it.left.let { value ->
                    if (value <= 0) return@let 1
                    value
                }
                val top = it.top.let { value ->
                    if (value <= 0) return@let 1
                    value
                }
                // A right or bottom edge at or past the bitmap size becomes size minus 1; for
                // example, with width 1080, right 1100 gives 1079, while right 1000 is kept.
                val right = it.right.let { value ->
                    if (value >= ocrBitmap.width) return@let ocrBitmap.width - 1
                    value
                }
                val bottom = it.bottom.let { value ->
                    if (value >= ocrBitmap.height) return@let ocrBitmap.height - 1
                    value
                }
                val visionBlock = Block(
                    textBlock.text,
                    Rect(left, top, right, bottom)
                )
                ocrResultList.add(visionBlock)
            }
        }
        // Saved before returning so that getHistory returns this run's blocks until the next
        // successful run.
        ocrHistory = OcrResult(ocrResultList)
        return ocrHistory!!
    }

    override fun getHistory(): OcrResult? {
        return ocrHistory
    }

    override fun getType(): Int {
        return TYPE_FIREBASE
    }
}
