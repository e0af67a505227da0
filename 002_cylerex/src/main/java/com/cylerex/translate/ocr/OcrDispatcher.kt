/*
 * Chooses the recognizer for a source language. It returns the Google one only when the language
 * is in googleVisionLanguages and googleOcrEnable is true; otherwise it returns the Firebase one.
 */
package com.cylerex.translate.ocr

import android.content.Context
import com.cylerex.translate.base.utils.googleVisionLanguages
import com.cylerex.translate.factory.TranslatorFactory

object OcrDispatcher {

    var googleOcrEnable = true

    fun dispatchOcrTranslator(context: Context, sourceLanguage: String): Recognizer {
        return if (googleVisionLanguages.contains(sourceLanguage) && googleOcrEnable) {
            TranslatorFactory.getGoogleRecognizer(context)
        } else {
            TranslatorFactory.getFirebaseRecognizer(context)
        }
    }

}
