/*
 * Hides the fail toast of the listener's fragment when run; OcrResourceListener posts it 2000 ms
 * after showing the toast for a failed image load.
 */
package com.cylerex.translate.activity

import android.view.View
import android.widget.LinearLayout
import com.photo.translation.R

internal class FailToastHider(private val listener: OcrResourceListener) : Runnable {
    override fun run() {
        val failToast = listener.fragment.view!!.findViewById<LinearLayout>(R.id.fail_toast)
        failToast?.let {
            it.visibility = View.GONE
        }
    }
}
