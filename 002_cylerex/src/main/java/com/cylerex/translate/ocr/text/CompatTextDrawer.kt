/*
 * Renders translations as an overlay: it draws on a new transparent bitmap the size of the
 * background, giving each OCR block a white box with its translation in black inside the block's
 * rect. Translations are matched to blocks by list index. Each block gets its own text size from
 * getAutofitTextSize, and the shared mTextPaint is reconfigured for every block in turn.
 */
package com.cylerex.translate.ocr.text

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.MAX_TEXT_SIZE
import com.cylerex.translate.base.utils.getAutofitTextSize
import com.cylerex.translate.ocr.TextDrawer
import com.cylerex.translate.ocr.result.OcrResult

/**
 * 给定的translateResult和blocks的数量是一致的。所以此处直接按照index来获取对应的翻译结果。
 */
class CompatTextDrawer(val context: Context) : TextDrawer {

    private var mTextPaint: TextPaint
    private var mBackgroundPaint: Paint

    init {
        mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        mTextPaint.color = Color.BLACK

        mBackgroundPaint = Paint()
        mBackgroundPaint.color = Color.WHITE
    }

    override fun draw(background: Bitmap, frameMetadata: FrameMetadata, ocrResult: OcrResult, transResult: List<String?>): Bitmap {
        // The background supplies only the size; its pixels are never drawn into this bitmap, so
        // the output contains only the boxes and their text.
        val bitmap = Bitmap.createBitmap(background.width, background.height, Bitmap.Config.ARGB_8888)
        bitmap.setHasAlpha(true)
        val canvas = Canvas(bitmap)
        // CLEAR mode wipes to fully transparent, so everything outside the blocks stays
        // see-through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.density = context.resources.displayMetrics.density
        textPaint.color = Color.BLACK

        // transResult must have at least as many entries as there are blocks, or indexing throws
        // IndexOutOfBoundsException; a null entry draws as empty text.
        ocrResult.blocks.forEachIndexed { index, block ->
            val rect = block.rect
            val transText = transResult[index] ?: ""
            val autoFitTextSize = getAutofitTextSize(transText, mTextPaint, rect, MAX_TEXT_SIZE, context)
            // The autofit value is read as sp and turned into pixels by the display metrics, so 14
            // at a scale of 2.0 becomes 28 px.
            mTextPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, autoFitTextSize.toFloat(), context.resources.displayMetrics)
            val staticLayout = StaticLayout(transResult[index] ?: "", mTextPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true)
            canvas.drawRect(rect, mBackgroundPaint)
            canvas.save()
            // Moves the origin to the rect's corner, so the layout wraps at rect.width() starting
            // there; save and restore undo the shift before the next block.
            canvas.translate(rect.left.toFloat(), rect.top.toFloat())
            staticLayout.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}
