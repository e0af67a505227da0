/*
 * Holds the app Context that initialize sets and exposes HiTranslateTrace; initialize must run
 * before any event is sent.
 */
package com.cylerex.translate.base

import android.content.Context
import android.util.Log
import com.cylerex.translate.base.trace.HiTranslateTrace

object BaseApp {
    lateinit var appContext: Context

    fun initialize(context: Context) {
        appContext = context
        Log.i("Photo_application", "init_version:1.0.7-alpha03")
    }

    val traceEvent: HiTranslateTrace
        get() = HiTranslateTrace
}
