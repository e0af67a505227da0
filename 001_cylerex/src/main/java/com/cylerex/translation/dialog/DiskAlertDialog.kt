/*
 * Shows a dialog built from the disk_usage_alert layout on a transparent window. When its confirm
 * view is tapped, it tells the hosting activity through Callback.
 */
package com.cylerex.translation.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.photo.translation.R

class DiskAlertDialog : DialogFragment() {
    interface Callback {
        fun onLackUsageConfirm()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Set a transparent background
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.disk_usage_alert, container)
        view.findViewById<View>(R.id.confirm).setOnClickListener(object : View.OnClickListener {
            // The host activity must implement Callback. Otherwise the safe cast yields null and
            // the tap does nothing. The dialog does not dismiss itself here.
            override fun onClick(v: View) {
                (activity as? Callback)?.onLackUsageConfirm()
            }

        })
        return view
    }
}
