package com.cylerex.camera.translate.trans

import com.cylerex.tengine.Trans

/**
 * The result may be null, so callers must handle a missing translation.
 */
internal interface Translator{
    /**
     * 获取Tengine的Trans对象,执行翻译操作
     * @param trans Tengine的trans对象
     * @return 翻译结果
     */
    fun doTranslate(trans: Trans):Trans.Result?

}
