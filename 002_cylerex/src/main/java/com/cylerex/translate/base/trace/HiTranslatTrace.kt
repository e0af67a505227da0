package com.cylerex.translate.base.trace

/**
 * Same tag string as the debug log in HiTranslateTrace.logEvent.
 */
private const val TAG = "hitranslation_event"
