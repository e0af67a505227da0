/*
 * Recognizes text in a camera frame on the device, translates each recognized block and paints the
 * translations over a copy of the frame. translate rotates the source bitmap by the frame
 * rotation, runs the on-device recognizer, caches the recognition result and hands it, with the
 * rotated bitmap, to the drawing step. The drawing step translates block by block, draws a white
 * text box over each translated block and passes the output through reRotateBitmap. changeLanguage
 * reuses the cached result, so only translation and drawing are repeated. Frames with no text
 * blocks, or with no block that translates, end in NoContentException.
 */
package com.cylerex.camera.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.photo.translation.R
import com.cylerex.TranslationController
import com.cylerex.base.BaseApp
import com.cylerex.base.common.FrameMetadata
import com.cylerex.base.utils.BitmapUtils
import com.cylerex.camera.cameraview.controls.Facing
import com.cylerex.camera.translate.trans.HiTranslator
import com.cylerex.tengine.Trans
import com.cylerex.tengine.lang.languageTagToLangMap
import com.cylerex.tengine.translateBySCTranslator
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Holds one source frame and its language pair; the languages can be replaced through
 * changeLanguage, while the bitmap and frame metadata are not reassigned anywhere in this class.
 */
class ImageTranslate(
    private val context: Context,
    private var  sourceBitmap: Bitmap,
    private var  sourceLanguage: String,
    private var  targetLanguage: String,
    private var  metadata: FrameMetadata?,
) {
    /**
     * Last successful recognition, set inside translate's flatMap before drawing starts; its box
     * coordinates refer to the rotated bitmap, not to sourceBitmap.
     */
    private var visionText : FirebaseVisionText? = null

    fun translate():  Flowable<Bitmap> {
        // Only the rotation of this built metadata is read later; a null frame metadata means
        // rotation 0.
        val metadata = FirebaseVisionImageMetadata.Builder()
            .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
           .setWidth(sourceBitmap.width)
            .setHeight(sourceBitmap.height)
            .setRotation(this.metadata?.rotation ?: 0)
            .build()

        // Recognition runs on a rotated copy, so every box the recognizer returns is in that
        // copy's coordinates and must be drawn on that same copy.
        val visionImage = FirebaseVisionImage.fromBitmap(BitmapUtils.rotateBitmap(sourceBitmap,metadata.rotation,Facing.BACK))
        return detectorVisionImage(visionImage)
    }

    private fun detectorVisionImage(visionImage: FirebaseVisionImage) : Flowable<Bitmap>{
        // Wraps the task-based recognizer in a Flowable: an empty result becomes
        // NoContentException, a task failure is forwarded as the error, and nothing is emitted
        // once the subscriber has cancelled.
        return  Flowable.create(FlowableOnSubscribe<FirebaseVisionText> {
                emitter ->
            val detector =  FirebaseVision.getInstance().onDeviceTextRecognizer
            detector.processImage(visionImage).addOnSuccessListener { visionText->
                if (!emitter.isCancelled){
                    if (visionText.textBlocks.isEmpty()){
                        emitter.tryOnError(NoContentException())
                    }else{
                        emitter.onNext(visionText)
                    }
                }
            } .addOnFailureListener {
                it.printStackTrace();
                if (!emitter.isCancelled){
                    emitter.tryOnError(it)
                }
            }
        },BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.single())
            .flatMap {
                // Cached before drawing, so even when drawing ends in NoContentException,
                // changeLanguage can retry other languages on the same recognition.
                visionText = it
                handleVisionTextToBitmapToFlow(it,visionImage.bitmap)
            }
            .subscribeOn(Schedulers.single())
    }

    fun changeLanguage(sourceLanguage : String,targetLanguage: String) : Flowable<Bitmap>?{
        // This returns null until a recognition has succeeded at least once. The cached boxes are
        // in the coordinates of the rotated copy that translate recognized, so that copy is drawn on.
        visionText?.let{
            // The new pair is stored before drawing, because translateTextOnline reads these
            // fields for every block.
            this.sourceLanguage = sourceLanguage
            this.targetLanguage = targetLanguage
            // No scheduler is applied here, so the blocking translation runs on whatever thread
            // subscribes to the returned Flowable.
            return handleVisionTextToBitmapToFlow(it,BitmapUtils.rotateBitmap(sourceBitmap,metadata?.rotation ?: 0,Facing.BACK))
        }
        return null;
    }

    /**
     * Serializes the recognition into a JSON array with one object per block, each holding a lines
     * array whose entries hold an elements array; confidences are numbers, while languages, corner
     * points and frames are stored as their toString forms. Texts are printed deepest first, with
     * the whole text last.
     */
    private fun result(result: FirebaseVisionText): String {
        val jsonArray = JsonArray();
        val resultText = result.text
         result.textBlocks.forEach {
            val blockText = it.text
            val blockConfidence = it.confidence
            val blockLanguages = it.recognizedLanguages
            val blockCornerPoints = it.cornerPoints
            val blockFrame = it.boundingBox
            val blockJsonObject = JsonObject();
            blockJsonObject.addProperty("blockText",blockText)
            blockJsonObject.addProperty("blockConfidence",blockConfidence)
            blockJsonObject.addProperty("blockLanguages",blockLanguages.toString())
            // Null corner points give the string "null", because asList is skipped and toString is
            // called on null.
            blockJsonObject.addProperty("blockCornerPoints",blockCornerPoints?.asList().toString())
            blockJsonObject.addProperty("blockFrame",blockFrame.toString())
            jsonArray.add(blockJsonObject)

            val linesArray =  JsonArray()
            blockJsonObject.add("lines",linesArray)
            it.lines.forEach {
                val lineText = it.text
                val lineConfidence = it.confidence
                val lineLanguages = it.recognizedLanguages
                val lineCornerPoints = it.cornerPoints
                val lineFrame = it.boundingBox
                val lineJsonObject = JsonObject();
                lineJsonObject.addProperty("lineText",lineText)
                lineJsonObject.addProperty("lineConfidence",lineConfidence)
                lineJsonObject.addProperty("lineLanguages",lineLanguages.toString())
                lineJsonObject.addProperty("lineCornerPoints",lineCornerPoints?.asList().toString())
                lineJsonObject.addProperty("lineFrame",lineFrame.toString())
                linesArray.add(lineJsonObject)

                val elementsArray = JsonArray()
                lineJsonObject.add("elements",elementsArray)
                it.elements.forEach {
                    val elementText = it.text
                    val elementConfidence = it.confidence
                    val elementLanguages = it.recognizedLanguages
                    val elementCornerPoints = it.cornerPoints
                    val elementFrame = it.boundingBox
                    println("elementText=$elementText")
                    val elementJsonObject = JsonObject();
                    elementJsonObject.addProperty("elementText",elementText)
                    elementJsonObject.addProperty("elementConfidence",elementConfidence)
                    elementJsonObject.addProperty("elementLanguages",elementLanguages.toString())
                    elementJsonObject.addProperty("elementCornerPoints",elementCornerPoints?.asList().toString())
                    elementJsonObject.addProperty("elementFrame",elementFrame.toString())
                    elementsArray.add(elementJsonObject)
                }
                println("lineText=$lineText")
            }
            println("blockText=$blockText")
        }
        println("resultText=$resultText")
        return  jsonArray.toString()
    }

    /**
     * Runs the drawing synchronously on subscription, then emits the result passed through
     * reRotateBitmap with the same rotation value translate used; any exception, including
     * NoContentException from drawing, becomes the stream error.
     */
    private fun handleVisionTextToBitmapToFlow(
        result: FirebaseVisionText
        , bitmap: Bitmap
    ): Flowable<Bitmap> {
        return Flowable.create(FlowableOnSubscribe<Bitmap> {
                emitter ->
                try{
                    val translationBitmap = handleVisionTextToBitmap(result,bitmap)
                    if (!emitter.isCancelled){
                        emitter.onNext(BitmapUtils.reRotateBitmap(translationBitmap,metadata?.rotation ?: 0,Facing.BACK))
                    }
                }catch (e : Exception){
                    if (!emitter.isCancelled){
                        emitter.tryOnError(e)
                    }
                }
        },BackpressureStrategy.BUFFER)
    }

    /**
     * 把VisionText转成Bitmap
     */
    private fun handleVisionTextToBitmap(
        result: FirebaseVisionText
        , bitmap: Bitmap
    ): Bitmap {
        //输出Bitmap
        val outputBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        //画布Canvas
        val canvas = Canvas(outputBitmap)
        //绘制原图
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val backgroundPaint = Paint()
        backgroundPaint.color = backgroundColor()
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.density = BaseApp.appContext.resources.displayMetrics.density
        textPaint.color = Color.BLACK
        textPaint.textAlign = Paint.Align.LEFT
        val textBlocks = result.textBlocks
        var isExistsNeedTranslateContent = false
        // Each block is translated on its own; blocks lacking a bounding box or corner points are
        // skipped, and a translation exception only drops that block because it is caught here.
        textBlocks.forEachIndexed { idx, block ->
            val boundingBox = block.boundingBox ?: return@forEachIndexed
            val blockText = block.text
            val blockCornerPoints = block.cornerPoints ?: return@forEachIndexed
            // The overlay's top-left is placed at the block's first corner point, while its size
            // comes from the bounding box.
            val point = blockCornerPoints.get(0)
            val translation = try {
                translateTextOnline(blockText)?.translation
            }catch (e : Exception){
                e.printStackTrace()
                null
            }
            // Example: with three blocks where two translations return null, one overlay is drawn
            // and the frame still succeeds; if all three return null, the flag stays false and
            // NoContentException is thrown below.
            if (translation != null){
                isExistsNeedTranslateContent = true;
                val backgroundColor = backgroundColor()
                val textBitmap = createBlockView(context,block,translation,backgroundColor)
                if (textBitmap != null) {
                    canvas.drawBitmap(textBitmap,point.x.toFloat(),point.y.toFloat(),Paint())
                }
            }
        }
        if (!isExistsNeedTranslateContent){
            throw  NoContentException()
        }
        return outputBitmap
    }

    /**
     * Maps the language strings to translator codes, then blocks until the single translation
     * arrives. from uses sourceLanguage as-is as the map key, while to uses only the language
     * subtag of targetLanguage, so "pt-BR" is looked up as "pt"; either falls back to "en" when
     * its key is missing.
     */
    private fun translateTextOnline(text : String): HiTranslator.Result? {
        val languageMap  = languageTagToLangMap()
        val from = if (languageMap.get(sourceLanguage) !=null) languageMap.get(sourceLanguage)!!  else "en"
        val to = languageMap.get(Locale.forLanguageTag(targetLanguage).language) ?: "en"
        val trans = Trans(from, to, text)
        // blockingSingle rethrows a translator error and throws if the stream ends with no item or
        // more than one; handleVisionTextToBitmap catches these and skips the block.
        val translated = translateBySCTranslator(context,trans){
            //设置sc appkey;
            setServerAppKey(TranslationController.serverAppKey)
            setServerAppSecret(TranslationController.serverAppSecret)
            //设置google 翻译的key .如果之后的key 为空 则不是使用google翻译
            setGoogleKey(TranslationController.googleKey)
            //设置 microsoft 翻译的key.如果之后的key 为空 则不是使用microsoft 翻译
            setMicrosoftKey(TranslationController.microsoftKey)
            isDownloadModelIfNeeded(false)
            isEnabledOfflineTranslate(true)
        }.blockingSingle()
        // The Result carries the caller's sourceLanguage and targetLanguage strings rather than
        // the mapped codes, plus the translator's code and error message; a null result returns
        // null, which the drawing step treats as untranslated.
        translated.result?.let {
            return HiTranslator.Result(
                sourceLanguage,
                targetLanguage,
                text,
                it.translation,
                it.code,
                it.errorMessage
            )
        }?:let {
            Log.d("cjslog", "result null")
            return null
        }
    }

    private fun translateTextOffline(){
    }

    /**
     * Renders the translated text into a bitmap exactly the size of the block's bounding box by
     * sizing an inflated text view by hand and drawing it onto that bitmap, so anything drawn past
     * the box is cut off.
     */
    private fun createBlockView(
        context: Context,
        block: FirebaseVisionText.TextBlock,
        text : String
        , backgroundColor : Int
    ) : Bitmap? {
        val rect = block.boundingBox ?: return null
        val textView : AppCompatTextView = LayoutInflater.from(context).inflate(R.layout.layout_text, null) as AppCompatTextView;
        textView.layout(rect.left, rect.top, rect.right, rect.bottom);
        textView.setWidth(rect.width());
        textView.setHeight(rect.height());
        textView.setLayoutParams(ViewGroup.LayoutParams(rect.width(), rect.height()));
        textView.measure(0,0)
        textView.setBackgroundColor(backgroundColor);
        textView.setText(text)
        // A zero-width or zero-height box makes createBitmap throw, and since this call is outside
        // the per-block catch, the whole frame ends in an error.
        val blockBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        val canvas = Canvas(blockBitmap)
        textView.draw(canvas);
        return blockBitmap
    }

    /**
     * The background is fixed to white, so every translated box covers the original text with
     * opaque white.
     */
    private fun backgroundColor() : Int{
        return Color.WHITE
    }

    /**
     * Averages the colours of the block's corner pixels.
     */
    private fun backgroundColor(bitmap: Bitmap, block: FirebaseVisionText.TextBlock) : Int{
        // Without corner points the result is 0, which is fully transparent black.
        block.cornerPoints ?: return 0;
        val points = block.cornerPoints as Array<android.graphics.Point>
        var r :Float = 0F ;
        var g :Float = 0F ;
        var b :Float = 0F ;
        var a = 0F ;
        // Each corner is clamped into the bitmap before it is read, so boxes that reach past the
        // edges still sample a pixel inside the bitmap.
        points.forEach {
            var x = it.x
            var y = it.y
            if (x >= bitmap.width) x = bitmap.width - 1;
            else if (x <= 0) x = 1;
            if (y >= bitmap.height) y = bitmap.height - 1;
            else if (y <= 0) y = 1;
            val pixel = bitmap.getPixel(x,y)
            // Channels are unpacked from the packed ARGB int and scaled to 0..1 before summing.
            val red = pixel shr 16 and 0xff
            val green = pixel shr 8 and 0xff
            val blue = pixel and 0xff
            val alpha = pixel ushr 24 and 0xff
            val redPercent = red / 255f
            val greenPercent = green / 255f
            val bluePercent = blue / 255f
            val alphaPercent = alpha / 255f
            r += redPercent
            g += greenPercent
            b += bluePercent
            a += alphaPercent
        }
        // Example: two white corners (0xFFFFFFFF) and two black ones (0xFF000000) average to
        // r=g=b=0.5 and a=1; 0.5*255+0.5 truncates to 128, giving 0xFF808080.
        r /= points.size
        g /= points.size
        b /= points.size
        a /= points.size
        return ((a * 255f + 0.5f).toInt() shl 24) or
                ((r * 255f + 0.5f).toInt() shl 16) or
                ((g * 255f + 0.5f).toInt() shl 8) or
                (b * 255f + 0.5f).toInt()
    }
}
