/*
 * Holds the language code "auto" as the constant LANG.AUTO.
 */
package com.cylerex.translate.base.utils

class LANG {
    companion object {
        const val AUTO = "auto"
    }
}
