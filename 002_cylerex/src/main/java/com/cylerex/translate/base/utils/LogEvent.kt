/*
 * Turns CameraFragment states and translation outcomes into analytics events. Each one goes to
 * logEvent with an event name and one key/value pair from StaticesConstant, and logEvent
 * broadcasts it through HiTranslateTrace. Each function picks its event with a when on the state,
 * so a state that matches no branch sends nothing. Failure events choose their errorcode value
 * from the class of the thrown exception.
 */
package com.cylerex.translate.base.utils

import android.util.Log
import com.cylerex.translate.activity.CameraFragment
import com.google.firebase.ml.common.FirebaseMLException
import java.io.IOException

/**
 * Only STATE_CAMERA, STATE_RESULT_FROM_CAMERA_SUCCESS and STATE_RESULT_FROM_GALLERY_SUCCESS send an
 * event; any other state sends nothing. The camera result reports the camera end type, the gallery
 * result the gallery end type.
 */
fun pickerClickedEvent(state: Int) {
    when(state){
        // Each branch sends PT_lan_click with key type; the values are the strings 1, 5 and 3 for
        // these three states in order.
        CameraFragment.STATE_CAMERA -> {
            logEvent(
                PT_lan_click,
                type,
                type_initialize
            )
        }
        CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS -> {
            logEvent(
                PT_lan_click,
                type,
                type_camera_end
            )
        }
        CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS -> {
            logEvent(
                PT_lan_click,
                type,
                type_gallery_end
            )
        }
    }
}

fun changeLanguageEvent(source: String, target: String) {
    // The value joins both codes with an ampersand; for example, source en and target fr give
    // en&fr.
    logEvent(
        PT_lan_click_success,
        source_target_language,
        "$source&$target"
    )
}

fun startTranslateEvent(state: Int){
}

fun translationSuccessEvent(state: Int){
    // Only writes a debug log line; no analytics broadcast is sent here.
    Log.d("cjslog", "translat sucess event" + state )
}

/**
 * Only STATE_RESULT_FROM_CAMERA_FAIL and STATE_RESULT_FROM_GALLERY_FAIL are logged; others send
 * nothing.
 */
fun translationFailEvent(state: Int, throwable: Throwable?) {
    when (state) {
        CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL -> {
            // FirebaseMLException maps to timeout, IOException to network_problem, and anything
            // else, including a null throwable, to translation_fail.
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
        CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL -> {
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
