/*
 * Describes a translation session: mutable state and event, a type that callers can only read, and
 * an optional context that may be absent.
 */
package com.cylerex.translation.session

import com.cylerex.translation.State
import com.cylerex.translation.TranslateType
import com.cylerex.translation.context.TranslationContext
import com.cylerex.translation.event.Event

interface TranslationSession {
    var state: State
    var event: Event
    val type: TranslateType
    fun setContext(context: TranslationContext)
    fun getContext(): TranslationContext?
}
