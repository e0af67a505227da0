/*
 * Single entry point for analytics, plus the broadcast action and extra names that HiTranslatTrace
 * uses.
 */
@file:JvmName("StaticesEventKt")

package com.cylerex.base.utils

import android.app.ActivityManager
import com.cylerex.translate.base.BaseApp
import kotlin.jvm.JvmOverloads

/**
 * 跟踪分析日志
 *
 * @param eventName 事件名字
 * @param key 数据key
 * @param value 数据value
 */
@JvmOverloads
fun logEvent(eventName: String, key: String? = null, value: String? = null) {
    // Events during monkey stress tests are dropped, and a null traceEvent drops them too.
    if (!ActivityManager.isUserAMonkey()) {
        BaseApp.traceEvent?.logEvent(eventName, key, value)
    }
}

const val ACTION_DATA_ANALYSIS = "ACTION_DATA_ANALYSIS"

const val EXTRA_EVENT_ID = "EXTRA_EVENT_ID"

const val EXTRA_EVENT_PARAMS = "EXTRA_EVENT_PARAMS"
