package com.cylerex.translate.record

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import com.cylerex.TranslationController
import com.cylerex.translate.ocr.result.OcrResult

interface ICaptureController {

    fun startRecordService(context: Context, resultCode: Int, data: Intent)

    fun setTextRecognizeListener(listener: TranslationController.TextRecognizeListener)

    /**
     * CaptureManager's captureTask calls this before it switches to the main thread, and the result
     * replaces mLastResult.
     */
    fun captureFrameSync(context: Context): CaptureResult

    suspend fun doTextRecognize(index: Int, captureResult: CaptureResult): OcrResult?

    fun destroyRecognizeService()

    fun delegateRecTouchEvent(e: MotionEvent)

    fun setCurrentState(state: Int)
}
