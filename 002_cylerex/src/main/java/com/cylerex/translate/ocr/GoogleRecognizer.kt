/*
 * Sends a bitmap to the Cloud Vision API for text detection and turns the reply into text blocks
 * with bounding rectangles clipped to the frame size. setup must run before doOcr or
 * getFrameMetadata, because both read the lateinit mTransParams. Each doOcr call builds a new
 * Vision client, adds package and certificate headers, and runs the request on the calling thread.
 * It then splits the full text into lines and gives each line the run of word annotations whose
 * lengths add up to it. Those words' boxes are joined into one rectangle per line, and the
 * finished result is kept as history.
 */
package com.cylerex.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.vision.v1.Vision
import com.google.api.services.vision.v1.VisionRequest
import com.google.api.services.vision.v1.VisionRequestInitializer
import com.google.api.services.vision.v1.model.AnnotateImageRequest
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest
import com.google.api.services.vision.v1.model.EntityAnnotation
import com.google.api.services.vision.v1.model.Feature
import com.google.api.services.vision.v1.model.Image
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.TYPE_GOOGLE_VISION
import com.cylerex.translate.base.utils.getSignature
import com.cylerex.translate.ocr.datasource.TransParams
import com.cylerex.translate.ocr.result.Block
import com.cylerex.translate.ocr.result.OcrResult
import java.io.IOException

/**
 * send image data to google cloud vision to get ocr result
 */
class GoogleRecognizer(var context: Context) : Recognizer {
    companion object {
        const val TAG = "Recognizer"
        const val ANDROID_PACKAGE_HEADER = "X-Android-Package"
        const val ANDROID_CERT_HEADER = "X-Android-Cert"

        const val TEST_SHA1 = "ebd663baf5c6e7e4139675407b8216914bca417a"
        const val TEST_PACKAGE_NAME = "com.cylerex.translate"
    }

    override fun getType(): Int = TYPE_GOOGLE_VISION

    /**
     * Set only by setup; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mTransParams: TransParams

    /**
     * Last result from doOcr, returned by getHistory; null until a call finishes, and left
     * unchanged if a call throws.
     */
    private var mHistory: OcrResult? = null

    override fun setup(transParams: TransParams) {
        this.mTransParams = transParams
        Log.d("cjslog", "created Cloud Vision request object, sending request")
    }

    suspend override fun doOcr(bitmap: Bitmap): OcrResult {
        Log.d(TAG,"start google ocr")
        val transport: HttpTransport = NetHttpTransport()
        val jsonFactory: JsonFactory = GsonFactory.getDefaultInstance()
        val requestInitializer: VisionRequestInitializer =
            object : VisionRequestInitializer("YOUR_API_KEY") {
                /**
                 * Injects identifying fields (package name and signing certificate) into the HTTP headers.
                 */
                @Throws(IOException::class)
                override fun initializeVisionRequest(visionRequest: VisionRequest<*>) {
                    // The base initializer runs first so the key passed to the constructor is
                    // applied before the two identifying headers are added.
                    super.initializeVisionRequest(visionRequest)
                    val packageName = context.packageName
                    visionRequest.requestHeaders.set(ANDROID_PACKAGE_HEADER, packageName)
                    val sig = getSignature(context.packageManager, packageName)
                    visionRequest.requestHeaders.set(ANDROID_CERT_HEADER, sig)
                }
            }
        // Passing null means no extra HttpRequestInitializer; all per-request setup comes from the
        // VisionRequestInitializer.
        val builder = Vision.Builder(transport, jsonFactory, null)
        builder.setVisionRequestInitializer(requestInitializer)
        // When the system property is set, requests go to that root URL instead of the client's
        // default endpoint.
        System.getProperty("cylerex.server")?.let { builder.setRootUrl(it) }
        val vision = builder.build()
        val batchAnnotateImagesRequest = BatchAnnotateImagesRequest()
        val annotateImageRequest = AnnotateImageRequest()

        // Add the image
        val base64EncodedImage = Image()
        base64EncodedImage.setContent(PhotoAnalyzer.getBase64String(bitmap))
        annotateImageRequest.setImage(base64EncodedImage)
        // add the features we want
        val textDetection = Feature()
        textDetection.setType("TEXT_DETECTION")
        annotateImageRequest.setFeatures(arrayListOf(textDetection))
        batchAnnotateImagesRequest.setRequests(arrayListOf(annotateImageRequest))
        val annotateRequest = vision.images().annotate(batchAnnotateImagesRequest)

        annotateRequest.setDisableGZipContent(true)

        // Blocking network call; an IOException from it leaves this suspend function and no result
        // is stored.
        val response = annotateRequest.execute()

        val blockListResult = ArrayList<Block>()
        Log.d("cjslog", "response:" + response.size)
        response.responses?.forEach { rsp ->
            rsp.fullTextAnnotation?.let { text ->
                var index = 1
                text.text?.let { wholeStr ->
                    /**
                     * 对返回的结果解析
                     * 这里通过\n对返回的结果进行拆分，如果有三个\n会拆成四个字符串，其中有两个是空字符串
                     * 我们会把这些空字符串过滤掉
                     */
                    val sliceStr = wholeStr.split("\n")
                    for (v in sliceStr) {
                        // Removes all whitespace so the length can be compared with the word
                        // descriptions, which contain none. For example, "Hello world" becomes
                        // "Helloworld" with length 10.
                        var segStr = v.replace(Regex("\\s"), "")
                        if (segStr.isEmpty())
                            continue
                        var vLen = 0
                        val tAnnoList = ArrayList<EntityAnnotation>()
                        /**
                         * textAnnotations的第一项为整段字符串，之后每一项是一个单词或者一个汉字，
                         * 这里跳过已经处理过的项，逐项记录
                         */
                        for (it in rsp.textAnnotations.drop(index)) {
                            // With words "Hello"(5) and "world"(5) the total reaches 10, which is
                            // not over 10, so both are taken. A following "Foo" makes 13 and stops
                            // the loop without being taken, so the next line starts from it.
                            vLen += it.description?.length ?: 0
                            /**
                             * 累加单词/汉字的长度，如果累加长度超过我们整段字符串去掉空格的长度，停止累加
                             * 这里没有考虑两者都小于而实际有漏判的情况
                             */
                            if (vLen > segStr.length) {
                                vLen = 0
                                break
                            }
                            tAnnoList.add(it)
                            index++
                        }
                        // If no annotation matched, this stays 0,0,0,0. The clamping below turns
                        // it into left 1 and right 0, and the width check then drops it.
                        val rectSet = Rect()
                        for (n in tAnnoList.withIndex()) {
                            // Vertex 0 is used as the top-left corner and vertex 2 as the
                            // bottom-right; any missing coordinate becomes 0.
                            var tempRect = Rect(
                                n.value.boundingPoly?.vertices?.get(0)?.x ?: 0,
                                n.value.boundingPoly?.vertices?.get(0)?.y ?: 0,
                                n.value.boundingPoly?.vertices?.get(2)?.x ?: 0,
                                n.value.boundingPoly?.vertices?.get(2)?.y ?: 0
                            )
                            if (n.index == 0) {
                                rectSet.set(tempRect)
                            } else {
                                // Grows the line rectangle to cover every word box after the
                                // first.
                                rectSet.union(tempRect)
                            }
                        }

                        val metaData = mTransParams.metaData
                        // Keeps the box inside the frame. With width 1080, a right edge of 1100
                        // becomes 1079; left and top below 1 become 1.
                        if (rectSet.right >= metaData.width) {
                            rectSet.right = metaData.width - 1
                        }
                        if (rectSet.bottom >= metaData.height) {
                            rectSet.bottom = metaData.height - 1
                        }
                        if (rectSet.left <= 0) {
                            rectSet.left = 1
                        }
                        if (rectSet.top <= 0) {
                            rectSet.top = 1
                        }
                        tAnnoList.clear()

                        // A box that is empty or inverted after clamping is dropped, so such lines
                        // give no block.
                        if (rectSet.width() > 0 && rectSet.height() > 0) {
                            val tempBlock = Block(segStr, rectSet)
                            blockListResult.add(tempBlock)
                        }
                    }
                }
            }
        }
        Log.d("cjslog", "google ocr finish")
        val result = OcrResult(blockListResult)
        mHistory = result
        return result
    }

    /**
     * Throws if setup has not been called.
     */
    override fun getFrameMetadata(): FrameMetadata? {
        return mTransParams.metaData
    }

    override fun getHistory(): OcrResult? {
        return mHistory
    }

}
