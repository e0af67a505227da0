/*
 * Translates a text through a JSON service over HTTP POST and caches each non-empty translation in
 * private shared preferences. execute first looks up a key derived from the source language,
 * target language and text. A hit returns at once with isCache set; a miss calls connect, which
 * writes the request body, reads the whole response and parses it into a Result. The nested
 * Builder gathers the parameters and refuses a missing target language, text or key. Network and
 * JSON errors are not caught here and reach the caller of execute.
 */
package com.cylerex.translate.trans

import android.content.Context
import android.text.TextUtils
import androidx.annotation.Keep
import com.google.android.gms.common.util.Base64Utils
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/** 翻译器.
 * @param context 上下文
 * @param sourceLanguage 源语言
 * @param targetLanguage 目标语言
 * @param text 翻译文本
 */
@Keep
class HiTranslator(
    private val context: Context,
    private val sourceLanguage: String?,
    private val targetLanguage: String,
    private val text: String,
    private val key: String
) {

    /**
     * The key is built lazily, on the first execute call, and is then reused for both the cache
     * lookup and the cache store.
     */
    private val preferKey: String by lazy {
        generateKey(sourceLanguage, targetLanguage, text)
    }

    /**
     * @return [Result]
     */
    private fun connect(): Result {
        // If the system property is set, "v1/translate" is appended to it with no separator, so
        // the property value needs its own trailing slash; otherwise BASE_URL is used.
        val connection =
            (URL(System.getProperty("cylerex.server")?.plus("v1/translate") ?: BASE_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = REQUEST_METHOD
                setRequestProperty("content-type", CONTENT_TYPE)
                connectTimeout = CONNECT_TIME_OUT
                readTimeout = READ_TIME_OUT
                defaultUseCaches = true
                doOutput = true
            }
        // The request body has to be written and the stream closed before inputStream is read,
        // because reading the input is what completes the POST.
        connection.outputStream
            .apply { writeOutputStream(this) }
            .close()
        // The finally block disconnects only after the response has been read or reading has
        // thrown.
        try {
            return connection.inputStream.use { readInputStream(it) }
        } finally {
            connection.disconnect()
        }
    }

    /** 写入数据.
     *
     * @param outputStream
     */
    private fun writeOutputStream(outputStream: OutputStream) {
        // The body holds "to", "text" and "k" every time; "from" is added only when a source
        // language was given.
        val jsonObject = JSONObject()
        // 目标语言
        jsonObject.put("to", targetLanguage)
        // 请求文本
        jsonObject.put("text", text)
        // 密钥
        jsonObject.put("k", key)
        // 源语言
        if (sourceLanguage != null) jsonObject.put("from", sourceLanguage)
        // Kotlin's toByteArray encodes as UTF-8, which matches the JSON content type.
        outputStream.write(jsonObject.toString().toByteArray())
        outputStream.flush()
    }

    /**
     * @return [Result]
     */
    private fun readInputStream(inputStream: InputStream): Result {
        // The whole body is read into memory and decoded as UTF-8 before it is parsed.
        return parserJson(String(inputStream.readBytes()))
    }

    /**
     * @return [Result]
     */
    private fun parserJson(jsonString: String): Result {
        val jsonObject = JSONObject(jsonString)
        // If "code" or "message" is absent, code stays 0 and message stays null.
        var code = 0
        var message: String? = null
        var translation: String? = null
        if (jsonObject.has("code")) code = jsonObject.getInt("code")
        if (jsonObject.has("message")) message = jsonObject.getString("message")
        if (jsonObject.has("result")) {
            // If "result" is present but has no "text", getString throws a JSONException.
            translation = jsonObject.getJSONObject("result").getString("text")
        }
        return Result(
            sourceLanguage = sourceLanguage,
            targetLanguage = targetLanguage,
            text = text,
            translation = translation,
            valueCode = code,
            valueMessage = message
        )
    }

    /** 保存翻译结果.
     * @param context 上下文
     * @param preferKey 关键字
     * @param translation 翻译结果
     */
    private fun storeTranslation(
        context: Context,
        preferKey: String,
        translation: String
    ) {
        // apply writes in the background, so the stored value may not be on disk yet when execute
        // returns.
        context.getSharedPreferences(PREFER_TRANSLATOR, Context.MODE_PRIVATE)
            .edit().putString(preferKey, translation)
            .apply()
    }

    /** 读取翻译结果.
     *
     * @param context 上下文
     * @param preferKey 关键字
     * @return String? 翻译结果
     */
    private fun readTranslation(
        context: Context,
        preferKey: String
    ): String? {
        return context.getSharedPreferences(PREFER_TRANSLATOR, Context.MODE_PRIVATE)
            .getString(preferKey, null)
    }

    /**
     * @param sourceLanguage 源语言
     * @param targetLanguage 目标语言
     * @param text 翻译文本
     * @return String 组合内容生成的缓存关键字
     */
    private fun generateKey(
        sourceLanguage: String?,
        targetLanguage: String,
        text: String
    ): String {
        // A null source language is interpolated as "null". For example, source null, target "en"
        // and text "hi" give "null-en-hi", which is then Base64-encoded to make the preference
        // key.
        return Base64Utils.encode(
            "${sourceLanguage}-$targetLanguage-$text".toByteArray()
        )
    }

    private fun zip() {

    }

    /**
     * @return [Result]
     */
    fun execute(): Result {
        // isEmpty treats both a null and an empty stored value as a cache miss.
        val cache = readTranslation(context, preferKey)
        if (!TextUtils.isEmpty(cache))
            // A cache hit reports valueCode 1000 and no message, because no request was made.
            return Result(
                sourceLanguage = sourceLanguage,
                targetLanguage = targetLanguage,
                text = text,
                translation = cache,
                valueCode = 1000,
                isCache = true
            )
        val result = connect()
        // An empty or missing translation is never stored, so a failed response is requested again
        // on the next call.
        if (!TextUtils.isEmpty(result.translation)) {
            storeTranslation(context, preferKey, result.translation!!)
        }
        return result
    }

    /**
     * Setters return the builder so calls can be chained. Only the source language may be left
     * unset, in which case the service receives no "from" field.
     */
    @Keep
    class Builder(private val context: Context) {
        private var sourceLanguage: String? = null
        private var targetLanguage: String? = null
        private var text: String? = null
        private var key: String? = null
        fun setSourceLanguage(sourceLanguage: String): Builder {
            this.sourceLanguage = sourceLanguage
            return this
        }

        fun setTargetLanguage(targetLanguage: String): Builder {
            this.targetLanguage = targetLanguage
            return this
        }

        fun setText(text: String): Builder {
            this.text = text
            return this
        }

        fun setKey(key: String): Builder {
            this.key = key
            return this
        }

        /**
         * @return [HiTranslator]
         */
        fun build(): HiTranslator {
            // Each required field that is still null throws a NullPointerException here, not when
            // execute runs.
            return HiTranslator(
                context,
                sourceLanguage,
                targetLanguage ?: throw NullPointerException("targetLanguage can`t null."),
                text ?: throw NullPointerException("text can`t null."),
                key ?: throw NullPointerException("key can`t null.")
            )
        }
    }

    /**
     * @property sourceLanguage 源语言
     * @property targetLanguage 目标语言
     * @property text 翻译文本
     * @property translation 翻译结果
     * @property valueCode 返回值Code
     * @property valueMessage 返回值Message
     * @property isCache 是否使用缓存
     */
    @Keep
    data class Result(
        val sourceLanguage: String?,
        val targetLanguage: String,
        val text: String,
        val translation: String?,
        val valueCode: Int = 0,
        val valueMessage: String? = null,
        val isCache: Boolean = false
    )

    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects, so each limit is 6 seconds.
     */
    companion object {
        /** 地址.
         */
        const val BASE_URL = "https://tapi.translasion.com/v1/translate"

        /** 请求方式.
         */
        const val REQUEST_METHOD = "POST"

        /** 内容格式.
         */
        const val CONTENT_TYPE = "application/json"

        /** 链接超时时间.
         */
        const val CONNECT_TIME_OUT = 6000

        /** 读取超时时间.
         */
        const val READ_TIME_OUT = 6000

        /** 本地缓存名称.
         */
        const val PREFER_TRANSLATOR = "prefer_translator_data"
    }
}
