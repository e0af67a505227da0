/*
 * Server reply: status code, message, and the translated Result, which may be null.
 */
package com.cylerex.translate.network

import androidx.annotation.Keep

@Keep
data class TransResponse(var code: Int = 0, var message: String? = null, var result: Result? = null)
