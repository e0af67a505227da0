package com.cylerex.translate.activity

import android.Manifest

/**
 * Permissions the camera screens need before their layout is set; both CameraActivity versions
 * request them under request code 100.
 */
internal val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)
