/*
 * Contract for trace backends: one event, with one optional parameter.
 */
package com.cylerex.base.trace

import androidx.annotation.Keep

@Keep
interface ITraceEvent {


    fun logEvent(eventName: String, key: String? = null, value: String? = null)
}
