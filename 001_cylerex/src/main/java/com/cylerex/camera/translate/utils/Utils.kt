package com.cylerex.camera.translate.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.ConnectivityManager
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Log
import com.cylerex.base.BaseApp
import com.cylerex.camera.edmodo.cropper.cropwindow.edge.Edge
import com.tencent.mmkv.MMKV
import kotlin.math.abs

const val PREFER_NAME = "prefer_camera"
const val PREFER_KEY_SOURCE_LANG = "key_source_lang"
const val MAX_TEXT_SIZE_PX = 160
const val MIN_TEXT_SIZE_PX = 12

/**
 * The result takes completedBitmap's size and config. The mask colour is painted over the whole
 * copy before the translation is drawn at the crop window's left and top edge coordinates. The
 * default mask of 0 is fully transparent, so the copy is left as it is.
 */
fun replaceImage(completedBitmap: Bitmap, translationBitmap: Bitmap, mask: Int = 0): Bitmap {
    val newBitmap =
        Bitmap.createBitmap(completedBitmap.width, completedBitmap.height, completedBitmap.config)
    val canvas = Canvas(newBitmap)
    canvas.drawBitmap(completedBitmap, 0f, 0f, null)
    canvas.drawColor(mask)

    canvas.drawBitmap(
        translationBitmap,
        Edge.LEFT.coordinate,
        Edge.TOP.coordinate,
        Paint()
    )
    canvas.save()
    canvas.restore()
    return newBitmap
}

// use MMKV
fun saveLanguage(preferKey: String = PREFER_KEY_SOURCE_LANG, value: String) {
    val mmkv = MMKV.defaultMMKV()
    mmkv.encode(preferKey, value)
}

private const val RATIO_4_3_VALUE = 4.0 / 3.0
private const val RATIO_16_9_VALUE = 16.0 / 9.0

// check whether network connected
fun Context.isNetworkConnected(): Boolean {
    val manager = getSystemService(
        Context.CONNECTIVITY_SERVICE
    ) as ConnectivityManager

    val network = manager.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, so that case counts as not
    // connected.
    return network != null && network.isAvailable && network.isConnected
}

/**
 * Starts at 160 px and shrinks until a 1/lineRows slice of the text fits the width and lineRows
 * lines fit the height, stopping at 12 px. It then grows the size again while one step more still
 * fits, never past 160 px. For example, a
 * 40-character line on 2 rows measures only its first 20 characters against the width.
 */
fun adjustTextSizePx(maxSingleLine: String, area: RectF): Float {
    val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    textPaint.density = BaseApp.appContext.resources.displayMetrics.density
    var trySize = MAX_TEXT_SIZE_PX.toFloat()
    textPaint.textSize = trySize
    var fontMetrics = textPaint.fontMetricsInt
    // top is negative and bottom is positive, so this is the full line height, bottom minus top.
    var fontHeight = fontMetrics.top.let { abs(it - fontMetrics.bottom) }
    var lineRows = 1
    Log.d("cjslog", "with:" + area.width() + " + " + area.height() + " " + maxSingleLine)
    // shrink until the text fits the area
    while ((textPaint.measureText(
            maxSingleLine,
            0,
            maxSingleLine.length / lineRows
        ) > area.width()
                || lineRows * fontHeight > area.height())
        && trySize > MIN_TEXT_SIZE_PX
    ) {
        trySize--

        textPaint.textSize = trySize
        // The row count comes from wrapping the text at the area width, so the height test uses
        // the real number of wrapped lines.
        lineRows = StaticLayout.Builder.obtain(
            maxSingleLine,
            0,
            maxSingleLine.length,
            textPaint,
            area.width().toInt()
        ).build().lineCount
        fontMetrics = textPaint.fontMetricsInt
        fontHeight = fontMetrics.top.let { abs(it - fontMetrics.bottom) }
    }

    // grow again while one step more still fits, keeping the rows found above
    while (trySize < MAX_TEXT_SIZE_PX) {
        textPaint.textSize = trySize + 1
        fontMetrics = textPaint.fontMetricsInt
        fontHeight = fontMetrics.top.let { abs(it - fontMetrics.bottom) }
        if (lineRows * fontHeight > area.height() || textPaint.measureText(
                maxSingleLine,
                0,
                maxSingleLine.length / lineRows
            ) > area.width()
        ) break
        trySize++
    }
    return trySize
}
