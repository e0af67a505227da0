/*
 * Routes a retranslation result from the picker to the fragment: success passes the bitmap to
 * recognitionSuccess, failure passes the exception to recognitionFailure, and enterResultState
 * runs in both cases.
 */
package com.cylerex.translate.activity

import android.graphics.Bitmap
import androidx.lifecycle.Observer
import kotlin.Result

internal class LanguagePickerResultObserver(private val fragment: CameraFragment) : Observer<Result<Bitmap?>> {
    override fun onChanged(result: Result<Bitmap?>) {
        if (result.isSuccess) {
            fragment.recognitionSuccess(result.getOrNull())
        } else {
            fragment.recognitionFailure(result.exceptionOrNull())
        }
        fragment.enterResultState()
    }
}
