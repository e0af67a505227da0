/*
 * Inputs a translation run reads: the bitmap, source and target languages, an operation flag and
 * an Android Context.
 */
package com.cylerex.translation.context

import android.content.Context
import android.graphics.Bitmap

interface TranslationContext {

    val operationState: Boolean

    val bitmap: Bitmap

    fun sourceLanguage(): String

    fun targetLanguage(): String

    val androidContext: Context
}
