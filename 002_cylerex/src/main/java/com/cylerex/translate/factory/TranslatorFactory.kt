/*
 * Creates recognizers and the render. Each call builds a new object with no caching, so callers
 * own what they get.
 */
package com.cylerex.translate.factory

import android.content.Context
import com.cylerex.translate.ocr.FirebaseRecognizer
import com.cylerex.translate.ocr.GoogleRecognizer
import com.cylerex.translate.ocr.IAnalyzer
import com.cylerex.translate.ocr.Recognizer
import com.cylerex.translate.render.Render
import com.cylerex.translate.render.TranslatorRender

class TranslatorFactory {

    companion object {

        fun getFirebaseRecognizer(context: Context): Recognizer {
            return FirebaseRecognizer(context)
        }

        fun getGoogleRecognizer(context: Context): Recognizer {
            return GoogleRecognizer(context)
        }

        /**
         * The render wraps the analyzer passed in, so the caller picks which recognizer's analysis
         * it draws.
         */
        fun getRender(context: Context, analyzer: IAnalyzer): Render {
            return TranslatorRender(context, analyzer)
        }
    }
}
