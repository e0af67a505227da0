package com.cylerex.translate.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.translate.base.utils.logEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Events logged by the SDK reach the host as local broadcasts. */
@RunWith(RobolectricTestRunner::class)
class EventTest {

    @Test
    fun eventsReachTheHostsReceiver() {
        val app = RuntimeEnvironment.getApplication()
        BaseApp.initialize(app)
        val received = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter("ACTION_DATA_ANALYSIS"))

        // each is delivered on the main looper before the next is logged
        logEvent("PT_enter", "type", "camera")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("type" to "camera"), received[0].getSerializableExtra("EXTRA_EVENT_PARAMS"))
        logEvent("PT_exit", "type", null)
        shadowOf(Looper.getMainLooper()).idle()
        logEvent("PT_map", hashMapOf("a" to "1", "b" to "2"))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("PT_enter", "PT_exit", "PT_map"), received.map { it.getStringExtra("EXTRA_EVENT_ID") })
        // a pair with a missing value is not sent, nor the previous event's pair
        assertFalse(received[1].hasExtra("EXTRA_EVENT_PARAMS"))
        assertEquals(mapOf("a" to "1", "b" to "2"), received[2].getSerializableExtra("EXTRA_EVENT_PARAMS"))
    }
}
