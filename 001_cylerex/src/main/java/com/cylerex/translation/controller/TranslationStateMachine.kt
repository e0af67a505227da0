/*
 * Contract for computing a session's next State from the session it is given.
 */
package com.cylerex.translation.controller

import com.cylerex.translation.State
import com.cylerex.translation.session.TranslationSession

interface TranslationStateMachine {
    fun next(translationSession: TranslationSession): State
}
