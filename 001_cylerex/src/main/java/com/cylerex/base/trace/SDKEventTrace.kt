/*
 * Sends analytics events to Flurry. Building an instance starts the Flurry agent, and each event
 * then goes to FlurryAgent with its single optional parameter.
 */
package com.cylerex.base.trace

import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import com.flurry.android.FlurryAgent
import com.cylerex.base.BaseApp
import java.util.HashMap

private const val TAG = "sdk_translation_event"
private const val FLURRY_API_KEY = "FLURRY_API_KEY_PLACEHOLDER"

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class SDKEventTrace : ITraceEvent {

    private val dataMap = HashMap<String, String>()

    /**
     * Runs on every construction, including the reflective one in TraceFactory. It reports
     * uncaught crashes and background sessions, with verbose logging.
     */
    init {
        FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .build(BaseApp.appContext, FLURRY_API_KEY)

        BaseApp.initBackgourndKey()
    }

    override fun logEvent(eventName: String, key: String?, value: String?) {
        Log.d(TAG, "event:$eventName key:$key value:$value")
        dataMap.clear()
        // If either value is null, the parameter map is skipped and only the bare event name is
        // logged.
        if (key != null && value != null) {
            dataMap.put(key, value)
            FlurryAgent.logEvent(eventName, dataMap)
        } else {
            FlurryAgent.logEvent(eventName)
        }
    }
}
