package com.cylerex.translate.ocr.datasource

import com.cylerex.translate.base.common.FrameMetadata

/**
 * Translate Information
 */
data class TransParams(
    val metaData: FrameMetadata,
    val recognizeLanguage: String
)
