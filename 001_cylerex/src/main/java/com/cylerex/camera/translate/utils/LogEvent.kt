/*
 * Turns integer state codes into analytics calls through logEvent. Each function picks an event
 * name, and sometimes a parameter value, from the code it is given. Codes a function does not list
 * log nothing. Only translationFailEvent also looks at a throwable, which picks the errorcode. The
 * functions keep no state, so they can be called in any order.
 */
package com.cylerex.camera.translate.utils

import android.util.Log
import com.google.firebase.ml.common.FirebaseMLException
import com.cylerex.base.utils.logEvent
import java.io.IOException

/**
 *  Statistics events, keyed by the camera state code.
 */

fun pickerClickedEvent(state: Int) {
    // Codes 100, 200, 400, 401 and 500 give types "1", "4", "5", "3" and "2", so 401 logs type
    // "3". Any other code skips the event.
    when (state) {
        100 -> {
            logEvent("PT_lan_click", "type", "1")
        }
        200 -> {
            logEvent("PT_lan_click", "type", "4")
        }
        400 -> {
            logEvent("PT_lan_click", "type", "5")
        }
        401 -> {
            logEvent("PT_lan_click", "type", "3")
        }
        500 -> {
            logEvent("PT_lan_click", "type", "2")
        }
    }
}

fun changeLanguageEvent(source: String, target: String) {
    // The two names are joined with '&', so source "en" and target "fr" log "en&fr".
    logEvent("PT_lan_click_success", "source_target_language", source + '&' + target)
}

fun startTranslateEvent(state: Int) {
    // Only 200 and 500 are handled here; 100, 400 and 401 log nothing.
    when (state) {
        200 -> {
            logEvent("PT_camera_iden_click")
        }
        500 -> {
            logEvent("PT_gallery_iden_click")
        }
    }
}

fun translationSuccessEvent(state: Int) {
    Log.d("cjslog", "translat sucess event" + state.toString())
    // Two codes share each event: 200 and 400 log camera success, while 500 and 401 log gallery
    // success.
    when (state) {
        200, 400 -> {
            logEvent("PT__camera_click_success")
        }
        500, 401 -> {
            logEvent("PT__gallery_click_success")
        }
    }
}

fun translationFailEvent(state: Int, throwable: Throwable?) {
    // Only 200 and 500 log a failure here; other codes pass silently.
    when (state) {
        200 -> {
            // FirebaseMLException maps to "timeout" and IOException to "network_problem". Any
            // other throwable, and also null, falls to "translation_fail".
            when (throwable) {
                is FirebaseMLException -> {
                    logEvent("PT__camera_click_fail", "errorcode", "timeout")
                }
                is IOException -> {
                    logEvent("PT__camera_click_fail", "errorcode", "network_problem")
                }
                else -> {
                    logEvent("PT__camera_click_fail", "errorcode", "translation_fail")
                }
            }

        }
        500 -> {
            when (throwable) {
                is FirebaseMLException -> {
                    logEvent("PT__gallery_click_fail", "errorcode", "timeout")
                }
                is IOException -> {
                    logEvent("PT__gallery_click_fail", "errorcode", "network_problem")
                }
                else -> {
                    logEvent("PT__gallery_click_fail", "errorcode", "translation_fail")
                }
            }

        }
    }
}
