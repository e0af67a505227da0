/*
 * Translated strings carried inside TransResponse. texts may be null.
 */
package com.cylerex.translate.network

import androidx.annotation.Keep

@Keep
data class Result(var texts: List<String>? = null)
