/*
 * Works out a session's next State from its current state and event. As written, every branch,
 * including any state other than INITIALIZE, returns INITIALIZE, so next never moves a session out
 * of that state.
 */
package com.cylerex.translation.controller

import com.cylerex.translation.State
import com.cylerex.translation.event.Event
import com.cylerex.translation.session.TranslationSession

class TranslateStateMachineImpl : TranslationStateMachine {
    override fun next(translationSession: TranslationSession): State {
        return when (translationSession.state) {
            State.INITIALIZE -> {
                if(translationSession.event === Event.CHECK_EVN || translationSession.event === Event.START_REQUEST_PERMISSION) {
                    State.INITIALIZE
                } else State.INITIALIZE
            }
            else -> State.INITIALIZE
        }
    }
}
