/*
 * Contract for code that acts on a session that the engine dispatches.
 */
package com.cylerex.translation.handler

import com.cylerex.translation.session.TranslationSession

interface TranslationHandler {
    fun handle(translationSession: TranslationSession)
}
