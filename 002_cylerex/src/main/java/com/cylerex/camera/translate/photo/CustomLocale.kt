/*
 * Pairs a language tag with its display text, which toString returns.
 */
package com.cylerex.camera.translate.photo

internal data class CustomLocale(val languageTag: String, val displayString: String) {
    override fun toString(): String {
        return displayString
    }
}
