package com.cylerex.translate.base.utils

import android.util.Log
import com.google.firebase.ml.common.FirebaseMLException
import java.io.IOException

/**
 * Only states 100, 400 and 401 send an event; any other state sends nothing. 400 reports the
 * camera end type, 401 the gallery end type.
 */
fun pickerClickedEvent(state: Int) {
    when(state){
        100 -> {
            logEvent(
                PT_lan_click,
                type,
                type_initialize
            )
        }
        400 -> {
            logEvent(
                PT_lan_click,
                type,
                type_camera_end
            )
        }
        401 -> {
            logEvent(
                PT_lan_click,
                type,
                type_gallery_end
            )
        }
    }
}

/**
 * The value joins both codes with '&', e.g. "en&fr".
 */
fun changeLanguageEvent(source: String, target: String) {
    logEvent(
        PT_lan_click_success,
        source_target_language,
        "$source&$target"
    )
}

fun startTranslateEvent(state: Int){
}

fun translationSuccessEvent(state: Int){
    Log.d("cjslog", "translat sucess event" + state )
}

/**
 * Only states 402 (camera) and 403 (gallery) are logged; others send nothing.
 */
fun translationFailEvent(state: Int, throwable: Throwable?) {
    when (state) {
        402 -> {
            // The exception type picks the error code: FirebaseMLException gives timeout,
            // IOException gives network_problem, anything else, including null, gives
            // translation_fail.
            if (throwable is FirebaseMLException) {
                logEvent(
                    PT__camera_click_fail,
                    errorcode,
                    TIMEOUT
                )
            } else if (throwable is IOException) {
                logEvent(
                    PT__camera_click_fail,
                    errorcode,
                    NETWORK_PROBLEM
                )
            } else {
                logEvent(
                    PT__camera_click_fail,
                    errorcode,
                    TRANSLATION_FAIL
                )
            }
        }
        403 -> {
            if (throwable is FirebaseMLException) {
                logEvent(
                    PT__gallery_click_fail,
                    errorcode,
                    TIMEOUT
                )
            } else if (throwable is IOException) {
                logEvent(
                    PT__gallery_click_fail,
                    errorcode,
                    NETWORK_PROBLEM
                )
            } else {
                logEvent(
                    PT__gallery_click_fail,
                    errorcode,
                    TRANSLATION_FAIL
                )
            }
        }
    }
}
