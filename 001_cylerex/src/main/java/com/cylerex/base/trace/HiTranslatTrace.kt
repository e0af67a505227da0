/*
 * Sends analytics events inside the process as local broadcasts rather than to an SDK. Each call
 * clears the shared map, so a broadcast carries at most one parameter.
 */
package com.cylerex.base.trace

import android.content.Intent
import android.util.Log
import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.translate.base.BaseApp
import com.cylerex.base.utils.ACTION_DATA_ANALYSIS
import com.cylerex.base.utils.EXTRA_EVENT_ID
import com.cylerex.base.utils.EXTRA_EVENT_PARAMS
import java.util.HashMap

private const val TAG = "hitranslation_event"

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class HiTranslatTrace : ITraceEvent {

    private val dataMap = HashMap<String, String>()

    override fun logEvent(eventName: String, key: String?, value: String?) {
        Log.d(TAG, "event:$eventName key:$key value:$value")
        dataMap.clear()
        LocalBroadcastManager.getInstance(BaseApp.appContext)
                .sendBroadcast(Intent(ACTION_DATA_ANALYSIS).apply {
                    putExtra(EXTRA_EVENT_ID, eventName)
                    // A null key or a null value drops the parameter, but the event id is still
                    // sent.
                    if (key != null && value != null) {
                        dataMap[key] = value
                        // A copy, since delivery comes later and the next call clears the shared map.
                        putExtra(EXTRA_EVENT_PARAMS, HashMap(dataMap))
                    }
                })
    }

}
