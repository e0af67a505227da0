/*
 * Asks the user for screen-capture permission and reports the answer to the shared capture
 * manager: a decline or an empty result resets it to STATE_INITIALIZE, and a granted projection
 * starts the record service before the state becomes STATE_PERMISSION_GRANTED. The activity
 * finishes after each outcome.
 */
package com.cylerex.translate.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import com.cylerex.TranslationController
import com.cylerex.translate.record.CaptureManager

class ScreenRecordActivity : Activity() {

    companion object {

        const val REQUEST_CODE = 100

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context such as a service.
         */
        fun start(context: Context) {
            val intent = Intent(context, ScreenRecordActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity window itself ignores touches; the dialog has its own window and stays
        // usable.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        AlertDialog.Builder(this)
            .setTitle("请给录屏权限")
            .setPositiveButton("给") { dialog, which ->
                val projectionManager = getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE
                ) as MediaProjectionManager
                // The reply from the system consent screen comes back to onActivityResult, which
                // does not check the request code.
                val intent = projectionManager.createScreenCaptureIntent()
                startActivityForResult(intent, REQUEST_CODE)
            }.setNegativeButton("不给") { dialog, which ->
                TranslationController.captureManager?.setCurrentState(CaptureManager.STATE_INITIALIZE)
                finish()
            }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Null data means no projection was granted, whatever the result code; the state goes back
        // to STATE_INITIALIZE as on decline.
        if (data == null) {
            Log.d("cjslog", "media project fail")
            TranslationController.captureManager?.setCurrentState(CaptureManager.STATE_INITIALIZE)
            finish()
            return
        }
        // The result code is forwarded to the record service as received, then the state is set to
        // STATE_PERMISSION_GRANTED.
        TranslationController.captureManager?.startRecordService(this, resultCode, data)
        TranslationController.captureManager?.setCurrentState(CaptureManager.STATE_PERMISSION_GRANTED)
        finish()
    }
}
