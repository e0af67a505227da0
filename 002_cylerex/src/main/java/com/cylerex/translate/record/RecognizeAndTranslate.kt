package com.cylerex.translate.record

import android.view.MotionEvent
import com.cylerex.translate.network.HiTranslator
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CaptureManager.recognizeAndTranslate(
    index: Ref.IntRef,
    result: CaptureResult,
    event: MotionEvent
) {
    setCurrentState(7)
    val ocrResult = withContext(Dispatchers.IO) {
        doTextRecognize(index.element, result)
    }
    setCurrentState(9)
    if (ocrResult == null) {
        // If the state became 11 while recognition ran, the stored result is dropped and the state
        // returns to 3; otherwise it ends at 10.
        if (mCurrentState == 11) {
            setCurrentState(3)
            mLastResult = null
        } else {
            setCurrentState(10)
        }
        mResultListener?.onRecoginzedFail()
        return
    }
    // mLastResult and its ocrResultMap must already be set; a null here throws.
    mLastResult!!.ocrResultMap!![index.element] = ocrResult

    // Falls back to English when there is no listener.
    val targetLang = mResultListener?.transTargetLanguage ?: Locale.ENGLISH.language
    val texts = mutableListOf<String>()
    ocrResult.blocks.forEach { blk ->
        texts.add(blk.text)
    }
    setCurrentState(8)
    val transResult = withContext(Dispatchers.IO) {
        HiTranslator.getInstance().postTranslate(
            Locale.getDefault().language,
            targetLang,
            texts
        )
    }
    mLastResult!!.also {
        it.workingIndex = -1
        it.transMap!![index.element] = transResult
        mResultListener?.onRecognized(index.element, it)
    }
    if (mCurrentState == 11) {
        setCurrentState(3)
        mLastResult = null
    } else {
        setCurrentState(10)
    }
}
