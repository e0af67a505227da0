package com.cylerex.translate.record

import android.view.MotionEvent
import com.cylerex.translate.network.HiTranslator
import kotlin.jvm.internal.Ref
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun recognizeAndTranslateRetry(
    manager: CaptureManager,
    index: Ref.IntRef,
    captureResult: CaptureResult,
    transResult: CaptureTransResult,
    event: MotionEvent?
) {
    manager.currentState = 7
    val ocrResult = withContext(Dispatchers.IO) {
        manager.doTextRecognize(
            index.element,
            captureResult
        )
    }
    manager.currentState = 9
    if (ocrResult == null) {
        manager.currentState = 10
        transResult.workingIndex = -1
        manager.mResultListener?.onRecoginzedFail()
        return
    }
    transResult.ocrResultMap!![index.element] = ocrResult
    val tl = manager.mResultListener?.transTargetLanguage
        ?: Locale.ENGLISH.language
    val sentences = ArrayList(
        ocrResult.blocks
            .map {
                it.text
            }
    )
    manager.currentState = 8
    val transR = withContext(Dispatchers.IO) {
        val sl = Locale.getDefault().language
        HiTranslator.getInstance().postTranslate(sl, tl, sentences)
    }
    manager.currentState = 10
    transResult.workingIndex = -1
    transResult.transMap!![index.element] = transR
    manager.mResultListener?.onRecognized(index.element, transResult)
}
