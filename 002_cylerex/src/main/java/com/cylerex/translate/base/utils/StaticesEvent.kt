/*
 * Entry points that forward analytics events to BaseApp.traceEvent and skip them whenever
 * ActivityManager.isUserAMonkey reports a monkey test run.
 */
package com.cylerex.translate.base.utils

import android.app.ActivityManager
import com.cylerex.translate.base.BaseApp

internal const val ACTION_DATA_ANALYSIS = "ACTION_DATA_ANALYSIS"
internal const val EXTRA_EVENT_ID = "EXTRA_EVENT_ID"
internal const val EXTRA_EVENT_PARAMS = "EXTRA_EVENT_PARAMS"

/**
 * JvmOverloads lets Java callers pass just a name, or a name and a key.
 */
@JvmOverloads
fun logEvent(eventName: String, key: String? = null, value: String? = null) {
    if (!ActivityManager.isUserAMonkey()) {
        BaseApp.traceEvent.logEvent(eventName, key, value)
    }
}

fun logEvent(eventName: String, map: HashMap<String, String>) {
    if (!ActivityManager.isUserAMonkey()) {
        BaseApp.traceEvent.logEvent(eventName, map)
    }
}
