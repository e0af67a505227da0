/*
 * Turns a photo into a translated overlay bitmap: OCR runs on an image the Render prepares, the
 * recognized block texts go to HiTranslator, and the Render draws the translations using the
 * recognizer. Both public flows run on Dispatchers.IO and deliver a LiveData of Result, with
 * errors caught and emitted as Result.failure instead of being thrown. translate must run before
 * changeLanguage, because it assigns the recognizer that changeLanguage reuses. The shared Render
 * is released by cleanUp.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import com.photo.translation.R
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.factory.TranslatorFactory
import com.cylerex.translate.network.HiTranslator
import com.cylerex.translate.ocr.datasource.TransParams
import com.cylerex.translate.ocr.exception.NoContentException
import com.cylerex.translate.render.Render
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class ImageTranslate(private val context: Context) : ViewModel() {

    /**
     * Assigned only in translate's onStart; reading it earlier throws, which changeLanguage's
     * catch turns into a failure result.
     */
    private lateinit var mTranslator: Recognizer
    /**
     * Picks PhotoAnalyzer on API 24 and above and PhotoAnalyzerCompat below, then wraps the choice
     * through TranslatorFactory.getRender.
     */
    private val mRender: Render = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) PhotoAnalyzer(
                context
            ) else PhotoAnalyzerCompat(context)
            ).let {
            TranslatorFactory.getRender(
                context,
                it
            )
        }

    fun cleanUp() {
        mRender.release()
    }

    fun translate(
        bitmap: Bitmap, metadata: FrameMetadata?, sourceLanguage: String, targetLanguage: String
    ): LiveData<Result<Bitmap>> = flow {
        val ocrBitmap = mRender.getOcrBitmap()
        val ocrResult = mTranslator.doOcr(ocrBitmap)
        // A null OCR result and one with no blocks both give an empty list, which is reported as
        // no content.
        val sourceTexts = ocrResult?.blocks.orEmpty().map { it.text }
        if (sourceTexts.isEmpty()) {
            throw NoContentException(context.getString(R.string.no_trans_for_ocr))
        }
        val transInfo = HiTranslator.getInstance().postTranslate(sourceLanguage, targetLanguage, sourceTexts)

        Log.d("cjslog", "from:$sourceLanguage to:$targetLanguage")
        sourceTexts.forEachIndexed { index, s -> Log.d("cjslog", "ocr:$index string:$s") }
        transInfo.result?.texts?.forEachIndexed { index, s ->
            Log.d("cjslog", "translate:$index result:$s")
        }

        // A missing result or text list counts as a translation failure, while an empty list gets
        // the no-content message.
        val targetTexts =
            transInfo.result?.texts ?: throw NoContentException(context.getString(R.string.translate_fail))
        if (targetTexts.isEmpty()) throw NoContentException(context.getString(R.string.no_trans_for_ocr))
        val newBitmap = mRender.renderOverlay(mTranslator, targetTexts)
            ?: throw NoContentException(context.getString(R.string.generate_bitmap_fail))
        emit(Result.success(newBitmap))
    }.onStart {
        // Pick the recognizer for the source language and prepare the render with the input image
        mTranslator = OcrDispatcher.dispatchOcrTranslator(context, sourceLanguage)
        mRender.initialize(bitmap)
        // A null metadata makes checkNotNull throw here, and because onStart is upstream of catch,
        // it is emitted as a failure.
        mTranslator.setup(TransParams(checkNotNull(metadata), targetLanguage))
    }.catch {
        Log.d("cjslog", "translate error", it)
        emit(Result.failure(it))
    }.flowOn(Dispatchers.IO).asLiveData()

    fun changeLanguage(sourceLanguage: String, targetLanguage: String): LiveData<Result<Bitmap>> = flow {
        // Reuses the recognizer's last OCR result instead of running OCR again, so only
        // translation and rendering are redone.
        val ocrResult = mTranslator.getHistory() ?: throw NoContentException(context.getString(R.string.no_trans_for_ocr))
        val sourceTexts = ocrResult.blocks.map { it.text }
        val transInfo = HiTranslator.getInstance().postTranslate(sourceLanguage, targetLanguage, sourceTexts)
        val targetTexts = transInfo.result?.texts ?: throw NoContentException(context.getString(R.string.translate_fail))
        if (targetTexts.isEmpty()) throw NoContentException(context.getString(R.string.no_trans_for_ocr))
        val newBitmap = mRender.renderOverlay(mTranslator, targetTexts)
            ?: throw NoContentException(context.getString(R.string.generate_bitmap_fail))
        emit(Result.success(newBitmap))
    }.catch {
        emit(Result.failure(it))
    }.flowOn(Dispatchers.IO).asLiveData()
    companion object {
        const val TAG = "ocr_translate"
    }
}
