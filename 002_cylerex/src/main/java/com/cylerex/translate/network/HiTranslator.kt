/*
 * Sends translation requests to the server through one shared Retrofit client. getInstance creates
 * the single HiTranslator, whose init builds the OkHttp client, the JSON converter and ApiService.
 * postTranslate reads the app key and secret from TranslationController, signs the request with a
 * timestamp and random nonce, and awaits the response. Both credentials must be set before
 * calling, or it throws.
 */
package com.cylerex.translate.network

import android.util.Log
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.cylerex.TranslationController
import com.cylerex.translate.base.utils.crypt
import com.cylerex.translate.network.service.ApiService
import com.cylerex.translate.ocr.exception.NoContentException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

class HiTranslator private constructor() {

    companion object {

        private const val CONNECT_TIME_OUT = 6000
        private const val READ_TIME_OUT = 6000

        private const val RELEASE_BASE_URL = "https://api.translator.example/"
        const val SERVER_SECRET= "YOUR_SERVER_SECRET"
        const val SERVER_KEY= "YOUR_SERVER_KEY"
        private const val REQUEST_METHOD ="POST"
        private const val CONTENT_TYPE="application/json"
        private const val APP_KEY = "app_key"
        private const val PREFER_TRANSLATOR = "prefer_translator_data"

        private val secureRandom = SecureRandom()

        @Volatile
        private var mInstance: HiTranslator? = null

        /**
         * Double-checked locking: the volatile field lets later callers skip the lock, and the
         * second null check inside the lock stops two threads from each building a client.
         */
        fun getInstance(): HiTranslator {
            if (mInstance == null) {
                synchronized(HiTranslator::class.java) {
                    if (mInstance == null) {
                        mInstance = HiTranslator()
                    }
                }
            }
            return mInstance!!
        }
    }

    private val apiService: ApiService

    suspend fun postTranslate(from: String, to: String, texts: List<String>): TransResponse {
        TranslationController.serverAppKey?.let { key ->
            TranslationController.serverAppSecret?.let { secret ->
                val currentTimeMillis = System.currentTimeMillis()
                // nextInt(9000) yields 0..8999, so the nonce always has four digits, 1000..9999.
                val nonce = secureRandom.nextInt(9000) + 1000
                // Fields are joined in a fixed order. For example, key k, target en, time 5,
                // secret s and nonce 1234 give "k&en&5&s&1234". The source language and the texts
                // are not part of what is signed.
                val text = "$key&$to&$currentTimeMillis&$secret&$nonce"
                val sig = crypt(text)

                val requestBody = TransRequest(key, to, texts, from, currentTimeMillis, nonce.toString(),sig)

                // A null body from the service throws NullPointerException here instead of
                // returning.
                return apiService.translate(requestBody)!!
            } ?: throw NoContentException("app secret not set")

        } ?: throw NoContentException("app key not set")

    }

    init {
        val okClientBuilder = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIME_OUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIME_OUT.toLong(), TimeUnit.MILLISECONDS)

        // Adds the JSON content-type header and logs each request and response
        okClientBuilder.addInterceptor(Interceptor {
            // Every outgoing request gets the JSON content-type header before it proceeds.
            val newRequest =
                it.request().newBuilder().addHeader("content-type", CONTENT_TYPE)
                    .build()


            Log.d("cjslog", "new Request:${newRequest.toString()} body:${newRequest.body?.toString()}")
            val response = it.proceed(newRequest)
            Log.d("cjslog","response:$response")
            response
        })

        // The system property cylerex.server, when set, overrides the release base URL.
        val retrofit =
            Retrofit.Builder().baseUrl(System.getProperty("cylerex.server") ?: RELEASE_BASE_URL)
                .client(okClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory()).build()
        apiService = retrofit.create(ApiService::class.java)
    }
}
