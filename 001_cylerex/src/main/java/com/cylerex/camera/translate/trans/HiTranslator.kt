/*
 * Translates one text through a JSON-over-HTTP service and caches each successful translation in
 * the default MMKV store. The Builder collects the languages, text and key and rejects a missing
 * target, text or key. execute first looks up a cache entry keyed by the Base64 of
 * "source-target-text"; a hit returns a Result marked as cached. On a miss it posts a JSON body,
 * parses the reply into a Result and stores the translation only when it is non-empty. The cache
 * is shared by every instance through the default MMKV store.
 */
package com.cylerex.camera.translate.trans

import android.text.TextUtils
import androidx.annotation.Keep
import com.google.android.gms.common.util.Base64Utils
import com.tencent.mmkv.MMKV
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

@Keep
class HiTranslator private constructor(
    private val sourceLanguage: String?,
    private val targetLanguage: String,
    private val text: String,
    private val key: String
) {

    companion object {
        private const val BASE_URL = "https://api.translator.example/v1/translate"
        private const val CONNECT_TIME_OUT = 6000
        private const val READ_TIME_OUT = 6000
        private const val REQUEST_METHOD = "POST"
        private const val CONTENT_TYPE = "application/json"
        private const val PREFER_TRANSLATOR = "prefer_translator_data"
    }

    // Cache key for stored translations, derived from the languages and the text
    private val preferKey: String by lazy {
        // Computed once per instance, on the first call to execute, and reused for both the read
        // and the write.
        generateKey(sourceLanguage, targetLanguage, text)
    }

    fun execute(): Result {
        val translation = readTranslation(preferKey)
        // An empty stored string counts as a miss just like an absent one, so it falls through to
        // the network.
        if (!TextUtils.isEmpty(translation)) {
            // Cache hits carry code 1000 and no message, and isCache is true so callers can tell
            // them apart from fresh replies.
            return Result(
                sourceLanguage,
                targetLanguage,
                text,
                translation,
                1000,
                null,
                true
            )
        }
        val result = connect()
        // A reply with no result object, or with empty text, is returned but not cached, so the
        // next call asks the service again.
        if (!TextUtils.isEmpty(result.translation)) {
            storeTranslation(preferKey, result.translation!!)
        }
        return result
    }

    /**
     * Blocks the calling thread for up to the 6000 ms connect timeout plus the 6000 ms read
     * timeout.
     */
    private fun connect(): Result {
        val url = URL(BASE_URL)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = REQUEST_METHOD
        connection.setRequestProperty("content-type", CONTENT_TYPE)
        connection.connectTimeout = CONNECT_TIME_OUT
        connection.readTimeout = READ_TIME_OUT
        connection.setDefaultUseCaches(true)
        connection.doOutput = true
        // The body must be fully written and the stream closed before the response stream is
        // requested below.
        val outputStream = connection.outputStream
        writeOutputStream(outputStream)
        outputStream.close()
        // HttpURLConnection throws here for error status codes, and the exception propagates out
        // of execute after the connection is released.
        try {
            // use closes the response stream even when parsing throws.
            return connection.inputStream.use { readInputStream(it) }
        } finally {
            connection.disconnect()
        }
    }

    private fun writeOutputStream(outputStream: OutputStream) {
        val jsonObj = JSONObject()
        jsonObj.put("to", targetLanguage)
        jsonObj.put("text", text)
        jsonObj.put("k", key)
        // "from" is sent only when a source language was set; otherwise the field is left out of
        // the body.
        sourceLanguage?.let {
            jsonObj.put("from", it)
        }
        val json = jsonObj.toString()
        val bytes = json.toByteArray()
        outputStream.write(bytes)
        outputStream.flush()
    }

    private fun readInputStream(inputStream: InputStream): Result {
        val bytes = inputStream.readBytes()
        val content = String(bytes)
        return parserJson(content)
    }

    /**
     * A missing "code" leaves 0 and a missing "message" leaves null, while a present "result" must
     * hold a "text" string or a JSONException is thrown. Example:
     * {"code":200,"result":{"text":"Hola"}} gives code 200, message null, translation "Hola",
     * isCache false.
     */
    private fun parserJson(json: String): Result {
        val jsonObject = JSONObject(json)
        val keyCode = "code"
        val keyMessage = "message"
        val keyResult = "result"
        val keyText = "text"
        var valueCode = 0
        var valueMessage: String? = null
        var valueTranslation: String? = null
        if (jsonObject.has(keyCode)) {
            valueCode = jsonObject.getInt(keyCode)
        }
        if (jsonObject.has(keyMessage)) {
            valueMessage = jsonObject.getString(keyMessage)
        }
        if (jsonObject.has(keyResult)) {
            val jsonObjResult = jsonObject.getJSONObject(keyResult)
            valueTranslation = jsonObjResult.getString(keyText)
        }
        return Result(
            sourceLanguage,
            targetLanguage,
            text,
            valueTranslation,
            valueCode,
            valueMessage,
            false
        )
    }

    private fun zip() {

    }

    /**
     * Overwrites any earlier entry under the same key.
     */
    private fun storeTranslation(preferKey: String, translation: String){
        val mmkv = MMKV.defaultMMKV()
        mmkv.encode(preferKey, translation)
    }

    private fun readTranslation(preferKey: String): String?{
        val mmkv = MMKV.defaultMMKV()
        return mmkv.decodeString(preferKey, null)
    }

    /**
     * Example: source "en", target "es", text "hi" gives "en-es-hi" before encoding; a null source
     * is concatenated as "null", giving "null-es-hi".
     */
    private fun generateKey(source: String?, target: String, text: String): String{
        val longKey = source + "-" + target + "-" + text
        val byteString = longKey.toByteArray() // UTF-8
        return Base64Utils.encode(byteString)
    }

    /**
     * Pairs the request inputs with the outcome; valueCode and valueMessage come from the service
     * reply, or are 1000 and null for cache hits.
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

    @Keep
    class Builder {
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
         * The source stays optional, while target, text and key must have been set or a
         * NullPointerException is thrown; each setter returns the same Builder, so the last call
         * for a field wins.
         */
        fun build(): HiTranslator {
            val sLanguage = sourceLanguage
            val tLanguage = targetLanguage ?: throw NullPointerException("targetLanguage can`t null.")
            val txt = text ?: throw NullPointerException("text can`t null.")
            val k = this.key ?: throw NullPointerException("key can`t null.")
            return HiTranslator(sLanguage, tLanguage, txt, k)
        }
    }
}
