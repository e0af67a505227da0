/*
 * Publishes analytics events as local broadcasts. Each call builds an Intent with action
 * ACTION_DATA_ANALYSIS, puts the event name under EXTRA_EVENT_ID and any parameters under
 * EXTRA_EVENT_PARAMS, and sends it through LocalBroadcastManager. It reads BaseApp.appContext, so
 * BaseApp.initialize must run first.
 */
package com.cylerex.translate.base.trace

import android.content.Intent
import android.util.Log
import androidx.annotation.RestrictTo
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.translate.base.BaseApp
import com.cylerex.translate.base.utils.ACTION_DATA_ANALYSIS
import com.cylerex.translate.base.utils.EXTRA_EVENT_ID
import com.cylerex.translate.base.utils.EXTRA_EVENT_PARAMS

/**
 * Tag of the debug log in logEvent.
 */
private const val TAG = "hitranslation_event"

@RestrictTo(RestrictTo.Scope.LIBRARY)
object HiTranslateTrace {

    /**
     * Scratch map reused by the single-pair logEvent and cleared at the start of each call.
     */
    private val dataMap: HashMap<String, String> = HashMap()

    fun logEvent(eventName: String, key: String?, value: String?) {
        Log.d(TAG, "event:${eventName} key:${key} value:${value}")
        dataMap.clear()
        val localBroadcastManager = LocalBroadcastManager.getInstance(BaseApp.appContext)
        val intent = Intent(ACTION_DATA_ANALYSIS)
        intent.putExtra(EXTRA_EVENT_ID, eventName)
        // If either key or value is null, the intent carries only the event id and no params
        // extra.
        if (key != null && value != null) {
            dataMap.put(key, value)
            // A copy, since delivery comes later and the next call clears the shared map.
            intent.putExtra(EXTRA_EVENT_PARAMS, HashMap(dataMap))
        }
        localBroadcastManager.sendBroadcast(intent)
    }

    fun logEvent(eventName: String, map: HashMap<String, String>) {
        val localBroadcastManager = LocalBroadcastManager.getInstance(BaseApp.appContext)
        val intent = Intent(ACTION_DATA_ANALYSIS)
        intent.putExtra(EXTRA_EVENT_ID, eventName)
        intent.putExtra(EXTRA_EVENT_PARAMS, map)
        localBroadcastManager.sendBroadcast(intent)
    }

}
