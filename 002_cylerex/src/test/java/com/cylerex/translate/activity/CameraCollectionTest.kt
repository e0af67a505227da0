/*
 * Each test first calls device with the condition under test, builds the launch intent with
 * startFromHost and starts CameraActivity through launch. It then drives the activity directly:
 * delivering the permission result, clicking the disk dialog, pressing Back or sending a
 * broadcast. Analytics are checked through eventIds and events, whose entries are intents carrying
 * the EXTRA_EVENT_ID and EXTRA_EVENT_PARAMS extras. ShadowLooper.idleMainLooper runs the work
 * queued on the main thread before any check that depends on it.
 */
package com.cylerex.translate.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.View
import com.cylerex.translate.activity.CameraScreenSupport.app
import com.cylerex.translate.activity.CameraScreenSupport.device
import com.cylerex.translate.activity.CameraScreenSupport.eventIds
import com.cylerex.translate.activity.CameraScreenSupport.fragment
import com.cylerex.translate.activity.CameraScreenSupport.launch
import com.cylerex.translate.activity.CameraScreenSupport.startFromHost
import com.cylerex.translate.dialog.DiskAlertDialog
import com.photo.translation.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** startCameraCollection opens the camera screen: permission, low disk, notification, Home, Back. */
@RunWith(RobolectricTestRunner::class)
class CameraCollectionTest {

    @Test
    fun permissionThenCameraAndBackCloses() {
        device(permission = false)
        val intent = startFromHost()
        assertEquals(CameraActivity::class.java.name, intent.component!!.className)
        assertTrue(eventIds().contains("PT_enter"))

        val activity = launch(CameraActivity::class.java, intent).get()
        val request = shadowOf(activity).lastRequestedPermission
        // The screen asks for exactly the camera permission under code 100 and adds no fragment
        // until the answer arrives.
        assertEquals(100, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        assertNull(fragment(activity))

        // The shadow grant comes first so the platform's permission state agrees with the granted
        // result delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val fragment = fragment(activity)!!
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.btn_control).visibility)
        assertEquals(CameraFragment.STATE_CAMERA, fragment.currentStatus)

        // Back on the live camera: the fragment's back rule closes the screen
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        // The close is checked only after the queued main-thread work has run.
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun permissionDeniedCloses() {
        device(permission = false)
        val activity = launch(CameraActivity::class.java, startFromHost()).get()
        // A denied answer closes the screen rather than leaving it open without a camera.
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lowDiskShowsDialogAndConfirmCloses() {
        // With low free space the dialog cannot be cancelled, so confirming is the only way out,
        // and that closes the screen.
        device(freeKb = 20_000)
        val activity = launch(CameraActivity::class.java, startFromHost()).get()
        // Idling lets the dialog's fragment transaction commit before the lookup by tag.
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog") as DiskAlertDialog
        assertFalse(dialog.isCancelable)
        assertFalse(activity.isFinishing)
        dialog.requireView().findViewById<View>(R.id.confirm).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationEventAndHomeCloses() {
        device()
        val activity = launch(CameraActivity::class.java, startFromHost().setAction("com.cylerex.translate.CAMERA_PENDING")).get()
        ShadowLooper.idleMainLooper()
        assertNull(activity.supportFragmentManager.findFragmentByTag("DiskAlertDialog"))
        assertNotNull(fragment(activity))
        // last picks the newest matching event and throws if none was sent.
        val event = CameraScreenSupport.events.last { it.getStringExtra("EXTRA_EVENT_ID") == "NT_notification_click" }
        assertEquals(mapOf("opt" to "3"), event.getSerializableExtra("EXTRA_EVENT_PARAMS"))

        // ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast the platform sends when Home is pressed.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
