/*
 * Implements Translator by calling the context's translateByOSCTranslator extension with keys
 * copied from TranslationController, then blocking the caller on blockingSingle and returning that
 * emission's result.
 */
package com.cylerex.camera.translate.trans

import android.content.Context
import com.cylerex.TranslationController
import com.cylerex.tengine.Trans
import com.cylerex.tengine.translateByOSCTranslator

internal class MyTranslator(val context: Context) : Translator {
    /**
     * 执行翻译的方法
     */
    override fun doTranslate(trans: Trans): Trans.Result? {
        return context.translateByOSCTranslator(trans) {
            serverAppKey = TranslationController.serverAppKey
            serverAppSecret = TranslationController.serverAppSecret
            googleKey = TranslationController.googleKey
            microsoftKey = TranslationController.microsoftKey
            // Offline translation is enabled, but models are not downloaded on demand.
            isDownloadModelIfNeeded(false)
            isEnabledOfflineTranslate(true)
        }.blockingSingle().result
    }
}
