@file:JvmName("CaptureButtonKt")

package com.cylerex.translate.base.view

/**
 * Pixel widths, scaled by transformRate while animating.
 */
const val RING_WIDTH_OUT = 8

const val GAP = 8

const val TRANSFORM_PRECENT = 0.75f
