/*
 * Holds small, independent helpers: saving a language code to shared preferences, checking the
 * network and external storage, hex digests, ordering language tags into a locale list, and
 * finding the largest text size that fits a rectangle. Only getLocaleListCompat calls
 * getOrderedLanguageList, and getAutofitTextSize uses MIN_TEXT_SIZE as its floor.
 */
package com.cylerex.translate.base.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Environment
import android.os.StatFs
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import androidx.core.os.LocaleListCompat
import com.google.common.io.BaseEncoding
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

const val PREFER_NAME = "prefer_camera"
const val PREFER_KEY_SOURCE_LANG = "key_source_lang"

/**
 * Writes under the given key, the source-language key by default, in the prefer_camera file;
 * apply() writes to disk in the background.
 */
fun Context.saveLanguage(preferKey:String = PREFER_KEY_SOURCE_LANG, value: String) {
    val prefer = getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE)
    prefer.edit().putString(preferKey, value).apply()
}

/**
 * Network active check.
 */
fun Context.isNetworkConnected(): Boolean {
    val connectivity = this
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = connectivity.activeNetworkInfo
    return (info != null) && info.isAvailable && info.isConnected
}

/**
 * Returns the lowercase hex MD5 of the string's default-charset bytes, 32 characters long; empty
 * input returns an empty string, and so does a missing MD5 provider.
 */
fun crypt(str: String): String {
    if (str.isEmpty()) {
        return ""
    }
    var md5str = ""
    try {
        val md: MessageDigest =
            MessageDigest.getInstance("MD5")
        md.update(str.toByteArray())
        val b: ByteArray = md.digest()
        var i = 0
        val buf = StringBuffer()
        for (offset in b.indices) {
            i = b[offset].toInt()
            // Bytes are signed, so -1 becomes 255 and prints as ff. Values under 16 get a leading
            // zero, so 10 prints as 0a, which keeps two characters per byte.
            if (i < 0) {
                i += 256
            }
            if (i < 16) {
                buf.append("0")
            }
            buf.append(Integer.toHexString(i))
        }
        md5str = buf.toString()
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
    }
    return md5str
}

//check whether external storage is mounted
fun isSDCardEnable(): Boolean {
    return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}
//free space of external storage in KB, -1 if not mounted
val freeSpace: Long get() {
    if (!isSDCardEnable()) {
        return -1
    }
    val path: File = Environment.getExternalStorageDirectory()
    val stat = StatFs(path.path)
    val blockSize: Long = stat.blockSizeLong
    val availableBlocks: Long = stat.availableBlocksLong
    // Multiplies before dividing, in Long: 1000 free blocks of 4096 bytes give 4096000 bytes,
    // which is 4000 KB.
    return availableBlocks * blockSize / 1024
}

 fun String.getLocaleListCompat(vararg languages: String):LocaleListCompat {
     val sb = StringBuilder()
     // A comma follows each tag, the receiver's included, so "en" with "fr" gives "en,fr,";
     // getOrderedLanguageList drops the trailing empty entry.
     sb.append(this).append(",")
     languages.forEach {
         sb.append(it).append(",")
     }
    val preList = sb.toString()
     val default = Locale.getDefault()
     return LocaleListCompat.forLanguageTags(getOrderedLanguageList(default.language,preList))
}

/**
 * Orders a comma-separated tag list for the language wheels: the device language first when the
 * list has it, then the others by their display name in the device locale. Empty entries and
 * repeats are dropped, e.g. ("de", "fr,de,en,") gives "de,en,fr".
 */
fun getOrderedLanguageList(deviceLanguage: String, languages: String): String {
    val tags = languages.split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    val sorted = tags.sortedBy { Locale.forLanguageTag(it).getDisplayLanguage(Locale.getDefault()).lowercase(Locale.getDefault()) }
    // sortedByDescending is stable and true sorts before false, so only the device language moves
    // to the front and the rest keep their display-name order.
    return sorted.sortedByDescending { it == deviceLanguage }.joinToString(",")
}

/**
 * Returns the SHA-1 of the package's first signature as lowercase hex (40 characters), or null
 * when the package is not found or lists no signature.
 */
fun getSignature(pm: PackageManager, packageName: String): String? {
    try {
        val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        if (packageInfo == null
            || packageInfo.signatures == null
            || packageInfo.signatures.isEmpty()
            || packageInfo.signatures[0] == null
        ) {
            return null
        }
        return signatureDigest(packageInfo.signatures[0])
    } catch (e: PackageManager.NameNotFoundException) {
        return null
    }
}

private fun signatureDigest(sig: Signature): String? {
    val signature = sig.toByteArray()
    return try {
        val md: MessageDigest = MessageDigest.getInstance("SHA1")
        val digest = md.digest(signature)
        return BaseEncoding.base16().lowerCase().encode(digest)
    } catch (ignored: NoSuchAlgorithmException) {
        null
    }
}

//Calculate the auto-fit text size
fun getAutofitTextSize(text:String,paint:TextPaint,rect: Rect,maxTextSize: Int,context: Context):Int{
    // Starts at maxTextSize sp and lays the text out at the rectangle's width. It shrinks by 1 sp
    // until the height fits or MIN_TEXT_SIZE is reached, so 18 with a fit at 15 returns 15 after
    // three steps. The result is in sp, and paint keeps the matching pixel size. Text that never
    // fits still gets 4.
    var maxSize = maxTextSize
    val displayMetrics = context.resources.displayMetrics
    paint.textSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP,
        maxSize.toFloat(), displayMetrics
    )

    var staticLayout = StaticLayout(
        text,
        paint,
        rect.width(),
        Layout.Alignment.ALIGN_NORMAL,
        1.0f,
        0f,
        true
    )
    while (staticLayout.height > rect.height() && maxSize > MIN_TEXT_SIZE) {
        maxSize -= 1
        paint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            maxSize.toFloat(), displayMetrics
        )
        staticLayout = StaticLayout(
            text,
            paint,
            rect.width(),
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0f,
            true
        )
    }
    return maxSize
}

const val MAX_TEXT_SIZE = 18
/**
 * Floor for getAutofitTextSize: a maxTextSize at or below it skips the loop and is returned
 * unchanged.
 */
const val MIN_TEXT_SIZE = 4
