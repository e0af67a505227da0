/*
 * Full-screen activity that hosts the camera translation screen, opened either plainly for a
 * result or from a screenshot path or MediaStore id. onCreate inflates the layout only after every
 * permission in PERMISSIONS_REQUIRED is granted, then passes any screenshot to the CameraFragment
 * in R.id.container. If permissions are missing, the same inflation and screenshot handling run
 * from onRequestPermissionsResult instead. A receiver for ACTION_CLOSE_SYSTEM_DIALOGS, registered
 * in onCreate and unregistered in onDestroy, finishes the activity. The back key is turned into a
 * local broadcast rather than closing the screen, and too little free space shows a dialog whose
 * confirmation finishes the activity.
 */
package com.cylerex.translate.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View

import androidx.annotation.RestrictTo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.photo.translation.R
import com.cylerex.TranslationController.SCREENSHOT_ID
import com.cylerex.TranslationController.SCREENSHOT_PATH
import com.cylerex.translate.base.utils.freeSpace
import com.cylerex.translate.base.utils.logEvent
import com.cylerex.translate.dialog.DiskAlertDialog

import java.io.File

class CameraActivity :AppCompatActivity(), DiskAlertDialog.Callback {

    //avoid exposing to users
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    companion object {
        fun start(context: Activity, requestCode: Int) {

            val intent = Intent(context, CameraActivity::class.java)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is set because the caller may pass a non-Activity context;
         * requestCode goes unused here since startActivity returns no result.
         */
        fun start(context: Context, requestCode: Int, screenShotPath: String, id: Long) {

            val intent = Intent(context, CameraActivity::class.java)
            intent.putExtra(SCREENSHOT_PATH, screenShotPath)
            intent.putExtra(SCREENSHOT_ID, id)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

    }

    private val mHomeReceiver = KeyEventReceiver()
    override fun onCreate(savedInstanceState: Bundle?) {
        // The immersive flags are set on the window before super.onCreate so the layout starts
        // full screen.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        super.onCreate(savedInstanceState)

        val homeFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // Registered before the permission check so that, even after the early return below,
        // onDestroy still has a receiver to unregister.
        registerReceiver(mHomeReceiver, homeFilter)
        if (!checkPermission(this)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, 100)
            // Returning here skips the free-space check and handleIntent for this launch, because
            // onRequestPermissionsResult only inflates the layout and handles the screenshot.
            return
        } else {
            setContentView(R.layout.activity_camerax)
            dealIntent()
        }

        if (!checkEnv()) {
            showNoticeDialog()
            return
        }

        handleIntent()
    }

    private fun checkEnv() : Boolean {
        // The threshold is 30 * 1024 = 30720, in whatever unit freeSpace reports.
        return freeSpace >= 30 * 1024
    }

    private fun handleIntent() {
        val action = intent.action
        if (action == "com.cylerex.translate.CAMERA_PENDING") {
            logEvent("NT_notification_click", "opt", "3")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mHomeReceiver)
    }

    override fun onLackUsageConfirm() {
        finish()
    }

    private fun showNoticeDialog() {
        val diskAlertDialog = DiskAlertDialog()
        // Not cancelable, so the only way out is the confirm callback, which finishes the
        // activity.
        diskAlertDialog.isCancelable = false
        diskAlertDialog.show(supportFragmentManager, "DiskAlertDialog")
    }

    private fun dealIntent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // -1 is the default when the extra is absent, as with the plain start overload, and in
            // that case no screenshot is loaded.
            val screenshotId = intent.getLongExtra(SCREENSHOT_ID, -1)
            if (screenshotId != -1L) {
                Log.d("cjslog", "screen shot:$screenshotId")
                // If the container holds no CameraFragment, the screenshot is dropped silently.
                val cameraFragment = supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment ?: return
                // Builds the MediaStore content URI from the id, so id 42 becomes
                // EXTERNAL_CONTENT_URI with /42 appended.
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, screenshotId)


                cameraFragment.setScreenShotMode(true)
                cameraFragment.setImageFromShot(uri)
            }
        } else {
            val screenshotPath = intent.getStringExtra(SCREENSHOT_PATH)
            if (!screenshotPath.isNullOrEmpty()) {
                Log.d("cjslog", "screen shot:$screenshotPath")
                val cameraFragment = supportFragmentManager.findFragmentById(R.id.container) as? CameraFragment ?: return
                val file = File(screenshotPath)

                Log.d("cjslog", "file exsist:" + file.exists())
                // From API 24 a content URI from the FileProvider with authority packageName +
                // ".fileProvider" is used; older versions get a plain file URI.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this@CameraActivity, packageName + ".fileProvider", file)
                } else {
                    Uri.fromFile(file)
                }

                cameraFragment.setScreenShotMode(true)
                cameraFragment.setImageFromShot(uri)
            }
        }
    }

    private fun checkPermission(context: Context): Boolean {
        // all returns true for an empty array, so an empty permission list counts as granted.
        return PERMISSIONS_REQUIRED.all {
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, it)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            // Rechecks the permissions instead of reading grantResults; if any is still denied,
            // the activity finishes.
            100 -> if (checkPermission(applicationContext)) {
                setContentView(R.layout.activity_camerax)
                dealIntent()
            } else {
                finish()
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    private inner class KeyEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null) {
                when (action) {
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> finish()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var stopFragment = false
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                stopFragment = true
                // Back is sent as a local broadcast with action "key_event_action" and the key
                // code in "key_event_extra". Returning true consumes the key, so the default back
                // handling does not finish the activity.
                val localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
                val intent = Intent("key_event_action")
                intent.putExtra("key_event_extra", keyCode)
                localBroadcastManager.sendBroadcast(intent)
            }
        }
        return if (stopFragment) {
            stopFragment
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
