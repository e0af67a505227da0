package com.cylerex.translate.record

/**
 * CaptureResult.status defaults to 0, the same value as this code.
 */
const val START_CAPTURE_PERMISSION_REQUEST = 0
const val CAPTURE_BITMAP_SUCCESS = 1
const val PROCESSOR_BITMAP_FAIL = 2
