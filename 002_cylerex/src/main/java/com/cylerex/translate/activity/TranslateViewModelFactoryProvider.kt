/*
 * Supplies a fresh TranslateViewModelFactory on each call; CameraFragment's viewModels delegate
 * uses it as its factoryProducer.
 */
package com.cylerex.translate.activity

import androidx.lifecycle.ViewModelProvider

internal class TranslateViewModelFactoryProvider(private val fragment: CameraFragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = TranslateViewModelFactory(fragment)
}
