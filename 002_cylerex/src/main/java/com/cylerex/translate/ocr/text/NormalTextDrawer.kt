/*
 * Draws each translated string directly onto the given background bitmap, at the position of its
 * OCR block, without covering the original text. Translations are matched to blocks by index. Each
 * block's text size comes from getAutofitTextSize and is converted from sp before being set on the
 * shared paint. The same bitmap that was passed in is returned.
 */
package com.cylerex.translate.ocr.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.MAX_TEXT_SIZE
import com.cylerex.translate.base.utils.getAutofitTextSize
import com.cylerex.translate.ocr.TextDrawer
import com.cylerex.translate.ocr.result.OcrResult

class NormalTextDrawer(val context: Context) : TextDrawer {
    private var mTextPaint: TextPaint

    init {
        mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint.color = Color.BLACK
    }

    override fun draw(background: Bitmap, frameMetadata: FrameMetadata, ocrResult: OcrResult, transResult: List<String?>): Bitmap {
        return handleVisionTextToBitmap(background, ocrResult, frameMetadata, transResult)
    }

    private fun handleVisionTextToBitmap(
        background: Bitmap,
        ocrResult: OcrResult,
        metadata: FrameMetadata,
        transResult: List<String?>
    ): Bitmap {
        // The canvas writes into the background itself, so the bitmap must be mutable; an
        // immutable one makes Canvas throw IllegalStateException.
        val canvas = Canvas(background)

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.density = context.resources.displayMetrics.density
        textPaint.color = Color.BLACK

        // No box is filled here, so the translation sits on top of whatever the background shows
        // in the rect; transResult must be at least as long as blocks.
        ocrResult.blocks.forEachIndexed { index, block ->
            val rect = block.rect
            val transText = transResult[index] ?: ""
            val autoFitTextSize = getAutofitTextSize(transText, mTextPaint, rect, MAX_TEXT_SIZE, context)
            // mTextPaint is shared across blocks, so its size must be reset each pass; otherwise a
            // block would keep the previous block's size.
            mTextPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, autoFitTextSize.toFloat(), context.resources.displayMetrics)
            val staticLayout = StaticLayout(transResult[index] ?: "", mTextPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
            // Saving before the translate and restoring after keeps each block's offset from
            // adding up over the following blocks.
            canvas.save()
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
        }
        return background
    }
}
