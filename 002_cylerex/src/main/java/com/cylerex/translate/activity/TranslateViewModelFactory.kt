/*
 * Returns a new ImageTranslate for any requested class, using requireContext, so it must only be
 * asked for ImageTranslate while the fragment is attached.
 */
package com.cylerex.translate.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cylerex.translate.ocr.ImageTranslate

internal class TranslateViewModelFactory(private val fragment: CameraFragment) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ImageTranslate(fragment.requireContext()) as T
    }
}
