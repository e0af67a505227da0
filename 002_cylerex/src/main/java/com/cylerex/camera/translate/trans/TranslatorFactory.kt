/*
 * Supplies Translator instances; each call builds a new MyTranslator bound to the given context.
 */
package com.cylerex.camera.translate.trans

import android.content.Context

/**
 * @description Translator获取方式的工厂类
 **/
internal class TranslatorFactory {
    companion object {

        /**
         * 获取Translator对象
         */
        fun getTranslator(context: Context): Translator {
            return MyTranslator(context)
        }

    }


}
