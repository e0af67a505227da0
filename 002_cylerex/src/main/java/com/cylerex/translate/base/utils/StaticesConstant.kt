/*
 * Event names, parameter keys and parameter values for logEvent: a name is sent as EXTRA_EVENT_ID,
 * and a key with its value goes into the EXTRA_EVENT_PARAMS map.
 */
package com.cylerex.translate.base.utils

const val PT_enter = "PT_enter"

const val PT_lan_click = "PT_lan_click"
/**
 * Values for key type are numeric strings; for example, pickerClickedEvent sends type=5 after a
 * successful camera result and type=3 after a successful gallery one.
 */
const val type = "type"
const val type_initialize = "1"
const val type_gallery = "2"
const val type_gallery_end = "3"
const val type_camera = "4"
const val type_camera_end = "5"

const val PT_lan_click_success = "PT_lan_click_success"
/**
 * Its value is the source and target codes joined by an ampersand, as built by
 * changeLanguageEvent.
 */
const val source_target_language = "source_target_language"

const val PT_gallery_click = "PT_gallery_click"
const val PT_gallery_iden_click = "PT_gallery_iden_click"
const val PT_camera_iden_click = "PT_camera_iden_click"
const val PT_screen_shot_iden_click = "PT_screen_shot_iden_click"

const val PT_flash_click = "PT_flash_click"
const val PT_camera_click = "PT_camera_click"
const val PT__gallery_click_success = "PT__gallery_click_success"
const val PT__camera_click_success = "PT__camera_click_success"
const val PT__camera_click_fail = "PT__camera_click_fail"
const val PT__gallery_click_fail = "PT__gallery_click_fail"

const val Trans_start_translate = "Trans_start_translate"
const val Trans_translate_success = "Trans_translate_success"
const val Trans_translate_failure = "Trans_translate_failure"
const val language = "language"
const val moduleType = "moduleType"
const val modulePic = "modulePic"
const val errorMessage = "errorMessage"

// 额外附加参数
internal const val errorcode ="errorcode"
/**
 * Values for key errorcode, chosen by translationFailEvent from the exception class.
 */
internal const val NETWORK_PROBLEM ="network_problem"
internal const val TIMEOUT ="timeout"
internal const val TRANSLATION_FAIL ="translation_fail"

const val PT_screen_shot_click = "PT_screen_shot_click"

const val NT_notification_click = "NT_notification_click"

const val PT_exit = "PT_exit"
const val PT_lan_click_switch = "PT_lan_click_switch"
