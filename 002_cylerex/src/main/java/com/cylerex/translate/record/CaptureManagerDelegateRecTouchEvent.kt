package com.cylerex.translate.record

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Captures the current frame, resets the last result and then runs the follow-up step on the main thread.
internal suspend fun CaptureManager.delegateRecTouchEventBlock(onCaptured: () -> Unit) {
    val result = captureFrameSync(mContext)
    mLastResult = CaptureTransResult(result)
    // Fresh empty maps, so results from the previous frame are never reused for this capture.
    mLastResult?.ocrResultMap = HashMap()
    mLastResult?.transMap = HashMap()
    Log.d(
        "cjslog", "picture capture finish:" +
                "${mLastResult?.captureResult?.bitmap} ${mLastResult?.captureResult?.rects}"
    )

    // The callback runs only after the capture and reset above have finished.
    withContext(Dispatchers.Main) {
        onCaptured()
    }
}
