/*
 * Wraps one fragment as a function that returns that same fragment on every call.
 */
package com.cylerex.translate.activity

import androidx.fragment.app.Fragment

internal class CameraFragmentOwnerProducer(private val fragment: Fragment) :
    () -> Fragment {
    override fun invoke(): Fragment = fragment
}
