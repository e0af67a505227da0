/*
 * Turns an owner-producing function into a ViewModelStore producer; the owner is looked up again
 * on each call and its viewModelStore returned.
 */
package com.cylerex.translate.activity

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

internal class CameraFragmentStoreProducer(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = ownerProducer().viewModelStore
}
