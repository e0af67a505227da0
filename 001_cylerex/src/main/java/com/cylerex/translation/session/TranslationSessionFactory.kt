/*
 * Builds a new session in its starting setup: INITIALIZE state, START_REQUEST_PERMISSION event and
 * camera translation type. Each call returns a fresh instance.
 */
package com.cylerex.translation.session

import com.cylerex.translation.State
import com.cylerex.translation.TranslateType
import com.cylerex.translation.event.Event

object TranslationSessionFactory {
    fun buildDefaultSession(): TranslationSession{
        val session = TranslationSessionImpl()
        session.state = State.INITIALIZE
        session.event = Event.START_REQUEST_PERMISSION
        session.type = TranslateType.CAMERA_TRANSLATION
        return session
    }
}
