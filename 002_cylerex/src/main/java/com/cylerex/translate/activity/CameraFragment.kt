package com.cylerex.translate.activity

/**
 * File-private, so visible only to code in this file.
 */
private const val TAG = "CameraFragment"
