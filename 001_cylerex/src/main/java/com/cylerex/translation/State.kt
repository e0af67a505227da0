/*
 * Stages of a translation session, from initialization through recognition and translation to
 * success or failure.
 */
package com.cylerex.translation

enum class State {

    INITIALIZE,
    TEXT_RECOGNIZE,
    TEXT_TRANSLATION,
    RESULT_FAIL,
    RESULT_SUCCESS;


}
