package com.cylerex.camera.translate.view

/**
 * Ring and gap widths in pixels, multiplied by transformRate when drawn.
 */
const val RING_WIDTH_OUT = 8
const val GAP = 8
/**
 * Scale the button reaches at the end of TransparentAnim.
 */
const val TRANSFORM_PRECENT = 0.75f
