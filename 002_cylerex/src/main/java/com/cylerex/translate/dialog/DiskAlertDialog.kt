/*
 * Shows the low disk usage alert as a dialog on a transparent window. When its confirm button is
 * tapped, it forwards the tap to the host activity through Callback.
 */
package com.cylerex.translate.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.photo.translation.R

class DiskAlertDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The window's default background is cleared so only the inflated layout's own shape is
        // visible.
        dialog?.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val root = inflater.inflate(R.layout.disk_usage_alert, container)
        // The host is reached with a safe cast, so if the activity does not implement Callback the
        // tap does nothing, and this code does not dismiss the dialog.
        root.findViewById<View>(R.id.confirm).setOnClickListener {
            (activity as? Callback)?.onLackUsageConfirm()
        }
        return root
    }

    interface Callback {
        fun onLackUsageConfirm()
    }
}
