package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.annotation.Keep
import com.cylerex.translate.ocr.text.NormalTextDrawer
import java.io.ByteArrayOutputStream
import kotlin.jvm.JvmStatic

/**
 * image/photo analyzer for cutting bg and finding text color
 */
@Keep
class PhotoAnalyzer(context: Context) : IAnalyzer {
    companion object {

        init {
            // Native libraries load only on API 24+. Below that, calling any external function
            // here fails with UnsatisfiedLinkError.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                System.loadLibrary("opencv_java4")
                System.loadLibrary("imgprocessor")
            }
        }

        fun getBase64String(bitmap: Bitmap): String? {
            // Matches the load condition above. Older devices encode in Kotlin as quality-100
            // JPEG.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                getBase64Native(bitmap)
            } else {
                ByteArrayOutputStream()
                    .use { baos ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        val bytes = baos.toByteArray()
                        // Base64.DEFAULT wraps the output with line breaks.
                        Base64.encodeToString(bytes, Base64.DEFAULT)
                    }
            }
        }

        /**
         * native function used to get base64 str from input image
         */
        @JvmStatic
        private external fun getBase64Native(bitmap: Bitmap): String?


        /**
         * native function used to remove background from input image
         */
        @JvmStatic
        external fun preprocessor(bitmap: Bitmap): Bitmap?
    }


    private val mTextDrawer: NormalTextDrawer
    private var mNativeAddr: Long = 0

    /**
     * Starts true, so cleanUp before initialize does nothing and generateBgBitmap throws.
     */
    private var mRecycled = true
    var sourceConfig: Bitmap.Config? = null
        get() {
            Log.d("cjslog", "from jni call")
            return field
        }
        private set

    init {
        mTextDrawer = NormalTextDrawer(context)
    }

    override fun initialize(bitmap: Bitmap) {
        mNativeAddr = initializeNative(bitmap)
        // A zero address means native setup failed; mRecycled stays unchanged and no config is
        // recorded.
        if (mNativeAddr == 0L) {
            throw RuntimeException("can't initialize photo analyze object")
        }
        mRecycled = false
        // Null until the first successful initialize.
        sourceConfig = bitmap.config
    }

    override fun cleanUp() {
        // The guard frees each native address at most once, so repeated cleanUp calls are
        // harmless.
        if (!mRecycled) {
            cleanUpNative(mNativeAddr)
            mRecycled = true
        }
    }

    override fun getTextDrawer(): TextDrawer {
        return mTextDrawer
    }

    /**
     * native method used to initialize analyzer with a given image
     */
    private external fun initializeNative(bitmap: Bitmap): Long

    private external fun cleanUpNative(addr: Long)

    /**
     * native method used to cut given text rect out. the bg color will
     * be replaced with pure color
     */
    private external fun generateBitmapNative(areas: Array<Rect>): Bitmap?

    private external fun analyzeTextColor(areas: Array<Rect>): IntArray?

    private external fun convert64ToBitmap(base64Img: String): Bitmap?

    // get pure bgd bitmap for each text area
    private fun generateBgBitmap(areas: Array<Rect>): Bitmap? {
        // Using the native address after cleanUp is refused here rather than passed to native
        // code.
        if (mRecycled) {
            throw IllegalStateException("analyzer has been recycled")
        }
        return generateBitmapNative(areas)
    }

    /**
     * 后期处理分析区域
     */
    override fun postAnalyzeArea(rects: Array<Rect>): Bitmap? {
        return generateBgBitmap(rects)
    }


}
