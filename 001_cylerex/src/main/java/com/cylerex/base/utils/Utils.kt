/*
 * Small helpers for storage, photo files, the navigation bar height and stamping text onto a
 * bitmap. Each one stands alone.
 */
@file:JvmName("UtilsKt")

package com.cylerex.base.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

fun isSDCardEnable():Boolean{
    return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}

/**
 * Returns free external storage in kilobytes, or -1 when storage is not mounted. For example, 1000
 * free blocks of 4096 bytes give 4000.
 */
fun  getFreeSpace():Long{
    if (!isSDCardEnable()){
        return -1;
    }
    var statFs = StatFs(Environment.getExternalStorageDirectory().path)
    var blockSize = statFs.getBlockSizeLong()
    var availableBlocks = statFs.getAvailableBlocksLong()
    return availableBlocks * blockSize / 1024
}

fun createPhotoFile(context: Context): File {
    val fileDir = context.externalMediaDirs.firstOrNull() ?: context.filesDir
    if (!fileDir.exists()) {
        fileDir.mkdirs()
    }
    // Names have one-second resolution, so two photos created in the same second get the same
    // path. Locale.US keeps the digits ASCII.
    return File(fileDir,
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
                    .format(System.currentTimeMillis()) + ".jpg"
    )
}

fun Context.navigationBarHeight(): Int {
    // If the platform has no such dimen, getIdentifier returns 0 and getDimensionPixelSize throws.
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return resources.getDimensionPixelSize(resourceId)
}


fun drawTextToBitmap(bitmap: Bitmap, context: Context, text: String): Bitmap {
    val resources = context.resources
    val scale = resources.displayMetrics.density

    var bitmapConfig = bitmap.config
    if (bitmapConfig == null) {
        bitmapConfig = Bitmap.Config.ARGB_8888
    }
    // Copies into a mutable bitmap so the input bitmap is left unchanged.
    val newBitmap = bitmap.copy(bitmapConfig, true)

    val canvas = Canvas(newBitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.BLACK
    paint.textSize = 12 * scale
    paint.setShadowLayer(1f, 0f, 1f, Color.WHITE)

    val bounds = Rect()
    paint.getTextBounds(text, 0, text.length, bounds)
    // Centres the text. A 200x100 bitmap with 80x20 text bounds gives x=60 and a baseline at y=60.
    val x: Int = (bitmap.width - bounds.width()) / 2
    val y: Int = (bitmap.height + bounds.height()) / 2

    canvas.drawText(text, x.toFloat(), y.toFloat(), paint)

    return newBitmap
}
