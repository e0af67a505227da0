/*
 * Hosts the camera translation screen. On launch it first tries to hand off to a matching activity
 * in one fixed package; if none exists, it builds a default session, registers itself as the
 * session's handler and posts the session to TranslationStateEngine. handle moves the session
 * through the permission step, the environment check and then preview; each step sets the event,
 * asks the state machine for the next state and reposts. Once permissions are granted, the layout
 * is inflated and any screenshot from the launch intent is passed to the CameraFragment.
 */
package com.cylerex.translation.activity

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
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.photo.translation.R
import com.cylerex.base.utils.getFreeSpace
import com.cylerex.translate.activity.CameraFragment
import com.cylerex.translate.activity.PERMISSIONS_REQUIRED
import com.cylerex.translation.dialog.DiskAlertDialog
import com.cylerex.translation.engine.TranslationStateEngine
import com.cylerex.translation.event.Event
import com.cylerex.translation.handler.TranslationHandler
import com.cylerex.translation.session.TranslationSession
import com.cylerex.translation.session.TranslationSessionFactory
import java.io.File

class CameraActivity : AppCompatActivity(),
    TranslationHandler, DiskAlertDialog.Callback {
    /**
     * Assigned in onCreate only when the handoff check fails, and then used by handle and the
     * permission result callback.
     */
    private lateinit var translationSession: TranslationSession

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    companion object {
        /**
         * Starts for a result, so the caller's requestCode comes back to its onActivityResult.
         */
        fun start(
            context: Activity,
            requestCode: Int
        ) {
            val intent = Intent(context, CameraActivity::class.java)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Uses plain startActivity with FLAG_ACTIVITY_NEW_TASK, which a non-Activity context
         * needs; dealIntent reads the path and id extras back.
         */
        fun start(context: Context, requestCode: Int, screenShotPath: String, id: Long) {
            val intent = Intent(context, CameraActivity::class.java)
            intent.putExtra("screenshot_path", screenShotPath)
            intent.putExtra("screenshot_id", id)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }


    /**
     * Finishes the activity on ACTION_CLOSE_SYSTEM_DIALOGS; it is registered in onCreate and
     * unregistered in onDestroy.
     */
    private val mHomeReceiver = KeyEventReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the handoff activity was started, this one finishes before any session or receiver is
        // set up.
        if (startHiTranslate()) {
            finish()
            return
        }
        translationSession = TranslationSessionFactory.buildDefaultSession()
        // The handler is registered before the first post, so the posted session already has this
        // activity attached.
        TranslationStateEngine.setHandler(translationSession, this)
        TranslationStateEngine.post(translationSession)
        val homeFilter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        registerReceiver(mHomeReceiver, homeFilter)
    }

    /**
     * Resolves the implicit action limited to one package, and returns true only when at least one
     * activity matches and has been started.
     */
    private fun startHiTranslate(): Boolean {
        val intent = Intent("com.cylerex.translate.CAMERA")
        intent.setPackage("com.zaz.translate")
        val appList = getPackageManager().queryIntentActivities(intent, PackageManager.GET_META_DATA)
        if (!appList.isEmpty()) {
            startActivity(intent)
            return true
        }
        return false
    }

    private inner class KeyEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getAction()) {
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> finish()
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back is consumed by returning true instead of finishing; the key code goes out
                // as a local broadcast, so listeners inside the app decide what back does.
                val intent = Intent("key_event_action")
                intent.putExtra("key_event_extra", keyCode)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun handle(translationSession: TranslationSession) {
        // If permissions are missing, they are requested with code 100, which
        // onRequestPermissionsResult matches. If all are already granted, the flow continues
        // straight to CHECK_EVN.
        if (translationSession.event === Event.START_REQUEST_PERMISSION) {
            if (!hasPermission(this)) {
                ActivityCompat.requestPermissions(this, PERMISSIONS_REQUIRED, 100)
            } else {
                // The layout is set before dealIntent, because dealIntent looks up the
                // CameraFragment in R.id.container.
                setContentView(R.layout.activity_camerax)
                dealIntent()
                translationSession.event = Event.CHECK_EVN
                // The event is set first because next works from the session, which now carries
                // the new event.
                translationSession.state =
                    TranslationStateEngine.stateMachine.next(translationSession)

                TranslationStateEngine.post(translationSession)
            }

        } else if (translationSession.event === Event.CHECK_EVN) {
            // Below the 30 * 1024 free-space threshold, a dialog is shown and the session is not
            // reposted. Confirming the dialog calls onLackUsageConfirm, which finishes the
            // activity.
            if (getFreeSpace() < 30 * 1024) {
                showNoticeDialog()

            } else {

                // With enough space, the session moves on to PREVIEW and is posted again.
                translationSession.event = Event.PREVIEW
                translationSession.state =
                    TranslationStateEngine.stateMachine.next(translationSession)

                TranslationStateEngine.post(translationSession)

            }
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
        val confirmDialog = DiskAlertDialog()
        // The dialog is not cancelable, so confirming it through the callback is the only way to
        // dismiss it.
        confirmDialog.isCancelable = false
        confirmDialog.show(supportFragmentManager, "DiskAlertDialog")
    }

    private fun dealIntent() {
        // From Android Q on, the screenshot is addressed by its MediaStore id; -1 means no id was
        // passed, as with the result-based start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val id = getIntent().getLongExtra("screenshot_id", -1)
            if (id != -1L) {
                Log.d("cjslog", "screen shot:" + id)
                val fragment = supportFragmentManager.findFragmentById(R.id.container)
                if (fragment is CameraFragment) {
                    // For example, id 42 gives EXTERNAL_CONTENT_URI with 42 appended as the last
                    // path segment.
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id
                    )
                    fragment.setScreenShotMode(true)
                    fragment.setImageFromShot(uri)
                }
            }

        } else {
            // Before Q, the screenshot arrives as a file path; a missing or empty path skips
            // screenshot handling.
            val screenshot = getIntent().getStringExtra("screenshot_path")
            if (!TextUtils.isEmpty(screenshot)) {
                Log.d("cjslog", "screen shot:" + screenshot)
                val fragment = supportFragmentManager.findFragmentById(R.id.container)
                if (fragment is CameraFragment) {
                    val file = File(screenshot)
                    Log.d("cjslog", "file exsist:" + file.exists())
                    val uri: Uri
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(
                            this,
                            packageName + ".fileProvider",
                            file
                        )
                    } else {
                        uri = Uri.fromFile(file)
                    }
                    fragment.setScreenShotMode(true)
                    fragment.setImageFromShot(uri)
                }
            }
        }
    }

    /** Convenience method used to check if all permissions required by this app are granted */
    private fun hasPermission(context: Context) = PERMISSIONS_REQUIRED.all {
        ContextCompat.checkSelfPermission(
            context,
            it
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            100 -> {
                // This checks the actual grants rather than grantResults. When every permission is
                // granted, it repeats the granted branch of handle; otherwise the activity
                // finishes.
                if (hasPermission(getApplicationContext())) {
                    setContentView(R.layout.activity_camerax)
                    dealIntent()
                    translationSession.event = Event.CHECK_EVN
                    translationSession.state =
                        TranslationStateEngine.stateMachine.next(translationSession)
                    TranslationStateEngine.post(translationSession)
                } else {
                    finish()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
