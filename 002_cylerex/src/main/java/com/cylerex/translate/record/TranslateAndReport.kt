package com.cylerex.translate.record

import android.view.MotionEvent
import com.cylerex.translate.network.HiTranslator
import com.cylerex.translate.ocr.result.OcrResult
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CaptureManager.translateAndReport(
    ocrResult: OcrResult,
    targetLang: String,
    index: Ref.IntRef,
    transResult: CaptureTransResult,
    event: MotionEvent
) {
    setCurrentState(8)
    // One text per OCR block, in block order.
    val texts = mutableListOf<String>()
    ocrResult.blocks.forEach { blk ->
        texts.add(blk.text)
    }
    // The source language is always the device default locale's language.
    val res = withContext(Dispatchers.IO) {
        HiTranslator.getInstance().postTranslate(
            Locale.getDefault().language,
            targetLang,
            texts
        )
    }
    // State 10 is set before the listener runs, with no check for state 11.
    setCurrentState(10)
    transResult.also {
        it.workingIndex = -1
        // transMap must be non-null or this throws.
        it.transMap!![index.element] = res
        mResultListener?.onRecognized(index.element, it)
    }
}
