/*
 * Kinds of translation the app can run; camera translation is the only one defined.
 */
package com.cylerex.translation

enum class TranslateType {

    CAMERA_TRANSLATION;

}
