/*
 * Names the analytics events and parameter keys. The PT_ constants name events. The key type pairs
 * with the numbered values "1" to "5", from initialization to the camera going to the background.
 * These values are held as strings because logEvent takes only string values.
 */
@file:JvmName("StaticesConstantKt")

package com.cylerex.base.utils

/**
 * 进入页面打点
 */
const val PT_enter = "PT_enter"
/**
 * 进入选择语言的点击打点
 */
const val PT_lan_click = "PT_lan_click"
/**
 * 进入持牌方前后台监测开始打点
 */
const val type = "type"
/**
 * 初始化
 */
const val type_initialize = "1"
/**
 * 图库前台
 */
const val type_gallery = "2"
/**
 * 图库后台
 */
const val type_gallery_end = "3"
/**
 * 相机前台
 */
const val type_camera  = "4"
/**
 * 相机后台
 */
const val type_camera_end="5"
/**
 * 点击选择语言成功
 */
const val PT_lan_click_success = "PT_lan_click_success"
/**
 * 选择语言成功打点
 */
const val source_target_language = "source_target_language"
/**
 * 主页相册入口打点
 */
const val PT_gallery_click = "PT_gallery_click"
/**
 * 选择图片点击打点
 */
const val PT_gallery_iden_click = "PT_gallery_iden_click"
/**
 * 拍照及拍照点击打点
 */
const val PT_camera_iden_click = "PT_camera_iden_click"
/**
 * 开启闪光灯打点
 */
const val PT_flash_click = "PT_flash_click"
/**
 * 进入相机功能点击打点
 */
const val PT_camera_click = "PT_camera_click"
/**
 * 进入相册功能点击成功打点
 */
const val PT__gallery_click_success = "PT__gallery_click_success"
/**
 * 进入相机功能点击成功打点
 */
const val PT__camera_click_success = "PT__camera_click_success"
/**
 * 进入相机功能点击失败打点
 */
const val PT__camera_click_fail = "PT__camera_click_fail"
/**
 * 进入相册功能点击失败打点
 */
const val PT__gallery_click_fail = "PT__gallery_click_fail"
/**
 * Undocumented key. The network, timeout and translation-failure strings that follow are lowercase
 * values, not PT_ event names.
 */
const val errorcode="errorcode"
/**
 * 网络异常
 */
const val NETWORK_PROBLEM = "network_problem"
/**
 * 网络超时
 */
const val TIMEOUT = "timeout"
/**
 * 翻译失败
 */
const val TRANSLATION_FAIL = "translation_fail"

/**
 * Event name with no doc comment, set apart from the other PT_ names.
 */
const val PT_screen_shot_click = "PT_screen_shot_click"
