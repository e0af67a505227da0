/*
 * Routes the first translation result to the fragment: success hands the bitmap to
 * recognitionSuccess, failure hands the exception to recognitionFailure, and enterResultState
 * always follows.
 */
package com.cylerex.translate.activity

import android.graphics.Bitmap
import androidx.lifecycle.Observer
import kotlin.Result

internal class OcrResultObserver(private val listener: OcrResourceListener): Observer<Result<Bitmap?>> {
    override fun onChanged(result: Result<Bitmap?>) {
        if (result.isSuccess) {
            listener.fragment.recognitionSuccess(result.getOrNull())
        } else {
            listener.fragment.recognitionFailure(result.exceptionOrNull())
        }
        listener.fragment.enterResultState()
    }
}
