/*
 * An exception with an optional message; the no-argument form passes null.
 */
package com.cylerex.translate.ocr.exception

import androidx.annotation.Keep

@Keep
class NoContentException : Exception {
    constructor(msg: String?) : super(msg)
    constructor() : this(null)
}
