/*
 * Runs on-device text recognition on a bitmap and turns the recognized text blocks into an
 * OcrResult. Callers must call setup first; doOcr then rotates the stored bitmap, suspends until
 * the recognizer's task reports back, and converts the blocks. The latest result is kept for
 * getHistory.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.util.Log
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.photo.translation.R
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.BitmapUtils
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.OcrResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class MyTranslator(val context: Context) : Translator {

    /**
     * Set only by setup, so calling doOcr before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sourceBitmap: Bitmap

    private var mMetadata: FrameMetadata? = null
    override fun getFrameMetadata(): FrameMetadata? {
        return mMetadata
    }

    /**
     * Stays null until a doOcr run completes; a run that throws leaves the previous result in
     * place.
     */
    private var ocrHistory: OcrResult? = null
    override fun getHistory(): OcrResult? {
        return ocrHistory
    }

    override fun setup(sourceBitmap: Bitmap, metadata: FrameMetadata?) {
        this.sourceBitmap = sourceBitmap
        this.mMetadata = metadata
    }

    private suspend fun detectorVisionImage(visionImage: FirebaseVisionImage): FirebaseVisionText {
        // Bridges the recognizer's listener-based task to a suspend call, resuming the coroutine
        // from either the success or the failure listener.
        return suspendCoroutine { continuation ->
            val textRecognizer = FirebaseVision.getInstance().onDeviceTextRecognizer
            textRecognizer.processImage(visionImage)
                .addOnSuccessListener {
                    // An empty result is turned into a NoContentException with a localized
                    // message, so callers of doOcr see no text as a thrown exception rather than
                    // an empty list.
                    if (it.textBlocks.isEmpty()) {
                        Log.d("ocr_translate", "success with no content")
                        continuation.resumeWithException(
                            NoContentException(
                                context.getString(
                                    R.string.no_content_identified
                                )
                            )
                        )
                    } else {
                        Log.d("ocr_translate", "success with text blocks, size:${it.textBlocks.size}")
                        continuation.resume(it)
                    }
                }
                .addOnFailureListener {
                    Log.d("ocr_translate", "detect vision image fail", it)
                    continuation.resumeWithException(it)
                }
        }
    }

    override suspend fun doOcr(targetLanguage: String): OcrResult {
        // Only the rotation of this metadata is read later; without frame metadata it is 0.
        val translateMetadata = FirebaseVisionImageMetadata.Builder()
            .setFormat(ImageFormat.NV21)
            .setWidth(sourceBitmap.width)
            .setHeight(sourceBitmap.height)
            .setRotation(if (mMetadata == null) 0 else mMetadata!!.rotation)
            .build()
        // The rotation is applied to the pixels themselves, always as for the back camera, before
        // the image is wrapped.
        val orientationRotateBitmap =
            BitmapUtils.rotateBitmap(sourceBitmap, translateMetadata.rotation, Facing.BACK)
        val visionImage = FirebaseVisionImage.fromBitmap(orientationRotateBitmap)
        val detectorVisionText = detectorVisionImage(visionImage)

        val blocks = mutableListOf<Block>()
        // Blocks missing a bounding box or corner points are skipped.
        detectorVisionText.textBlocks.forEach { textBlock ->
            val blockText = textBlock.text
            textBlock.boundingBox?.let {
                textBlock.cornerPoints?.let { corners ->
                    val visionBlock = Block(blockText, it)
                    blocks.add(visionBlock)
                }
            }
        }

        // Stored before returning so getHistory reflects this run.
        ocrHistory = OcrResult(blocks)

        return ocrHistory!!
    }
}
