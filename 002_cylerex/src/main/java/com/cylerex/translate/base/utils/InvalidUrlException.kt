/*
 * Runtime error whose message ends with the url, or with EMPTY_OR_NULL_URL when it is null or
 * empty.
 */
package com.cylerex.translate.base.utils

import android.text.TextUtils

class InvalidUrlException(url: String?) : RuntimeException(
    "You've configured an invalid url : " + if (TextUtils.isEmpty(
            url
        )
    ) "EMPTY_OR_NULL_URL" else url
)
