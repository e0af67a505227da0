/*
 * Holds a session's values in plain fields. Type can be set through this class even though the
 * interface exposes it read-only, and the context stays null until setContext is called.
 */
package com.cylerex.translation.session

import com.cylerex.translation.State
import com.cylerex.translation.TranslateType
import com.cylerex.translation.context.TranslationContext
import com.cylerex.translation.event.Event

class TranslationSessionImpl : TranslationSession {
    override var state: State = State.INITIALIZE
    override var type: TranslateType = TranslateType.CAMERA_TRANSLATION
    private var context: TranslationContext? = null
    override var event: Event = Event.START_REQUEST_PERMISSION

    override fun setContext(context: TranslationContext) {
        this.context = context
    }

    override fun getContext(): TranslationContext? = context
}
