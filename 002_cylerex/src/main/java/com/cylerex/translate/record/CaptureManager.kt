/*
 * Turns touch gestures into screen capture, text-area detection, OCR and translation, and reports
 * the results to a TextRecognizeListener. A drag longer than MIN_DISTANCE does one of two things:
 * it starts the screen-record permission flow, or, once RecordService is bound, it captures a
 * frame whose text areas fastAnalyzeArea pads and merges. A slow move over one of those areas then
 * crops it, runs OCR through the Recognizer and sends the block texts to HiTranslator. OCR and
 * translation results are cached per area index in mLastResult. mCurrentState ties the steps
 * together: delegateRecTouchEvent reads it to pick a branch, and the coroutine jobs advance it and
 * check for the STATE_ACTION_CLEAR that a lifted finger sets.
 */
package com.cylerex.translate.record

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.IBinder
import android.util.Log
import android.view.MotionEvent
import android.view.VelocityTracker

import androidx.annotation.RestrictTo

import com.cylerex.TranslationController.TextRecognizeListener
import com.cylerex.translate.activity.ScreenRecordActivity
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.camera.view.controls.Facing
import com.cylerex.translate.camera.view.controls.PictureFormat
import com.cylerex.translate.network.HiTranslator
import com.cylerex.translate.ocr.OcrDispatcher
import com.cylerex.translate.ocr.Recognizer
import com.cylerex.translate.ocr.datasource.TransParams
import com.cylerex.translate.ocr.result.OcrResult
import com.cylerex.translate.service.RecordService

import java.util.Locale

import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own ServiceConnection, so bindService in startRecordService and unbindService in
 * destroyRecognizeService both pass this same instance.
 */
class CaptureManager(context: Context) : ServiceConnection, ICaptureController {

    /**
     * Holds the application context rather than the caller's, so the manager does not keep an
     * Activity alive; unbindService must use this same context.
     */
    internal val mContext: Context
    /**
     * Chosen once for the device language at construction; doTextRecognize calls setup on it again
     * before each OCR run.
     */
    private val mTranslator: Recognizer

    internal var mResultListener: TextRecognizeListener? = null
    /**
     * Stays null until onServiceConnected; while it is null, captureFrameSync starts the
     * permission activity instead of capturing.
     */
    private var mRecordService: IRecordService? = null
    /**
     * Read by delegateRecTouchEvent to choose what a move or lift does, and advanced by the
     * capture and recognize coroutines.
     */
    internal var mCurrentState = STATE_INITIALIZE
    /**
     * Raw screen position of the last ACTION_DOWN; drag distances are measured from this point,
     * not from the previous move.
     */
    private var mLastX = 0f
    private var mLastY = 0f

    /**
     * At most one capture job and one recognize job are kept; each launch cancels the job it
     * replaces.
     */
    private var mCaptureJob: Job? = null
    private var mRecognizeJob: Job? = null
    /**
     * Holds the latest capture together with per-index OCR and translation maps, so an area picked
     * again can reuse its OCR.
     */
    internal var mLastResult: CaptureTransResult? = null


    init {
        val applicationCtx = context.applicationContext
        mContext = applicationCtx

        mTranslator = OcrDispatcher.dispatchOcrTranslator(
            applicationCtx,
            Locale.getDefault().language
        )
    }

    override fun setTextRecognizeListener(listener: TextRecognizeListener) {
        mResultListener = listener
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    override fun setCurrentState(state: Int) {
        // The new value is stored before logging; every state except STATE_TRANSLATING gets a log
        // line.
        mCurrentState = state
        when (mCurrentState) {
            STATE_INITIALIZE -> Log.d("cjslog", "STATE_INITIALIZE")
            STATE_ASKING_PERMISSION -> Log.d("cjslog", "STATE_ASKING_PERMISSION")
            STATE_PERMISSION_GRANTED -> Log.d("cjslog", "STATE_PERMISSION_GRANTED")
            STATE_SERVICE_PREPARED -> Log.d("cjslog", "STATE_SERVICE_PREPARED")
            STATE_CAPTURING_PIC -> Log.d("cjslog", "STATE_CAPTURING_PIC")
            STATE_CAPTURED_PIC -> Log.d("cjslog", "STATE_CAPTURED_PIC")
            STATE_RECOGNIZE_START -> Log.d("cjslog", "STATE_RECOGNIZE_START")
            STATE_RECOGNIZING -> Log.d("cjslog", "STATE_RECOGNIZING")
            STATE_TRANSLATING -> {}
            STATE_RECOGNIZED_FINISH -> Log.d("cjslog", "STATE_RECOGNIZED_FINISH")
            STATE_TRANSLATE_FINISH -> Log.d("cjslog", "STATE_TRANSLATE_FINISH")
            STATE_ACTION_CLEAR -> Log.d("cjslog", "STATE_ACTION_CLEAR")
        }
    }

    override fun captureFrameSync(context: Context): CaptureResult {
        // With no bound service this starts the permission activity and returns
        // START_CAPTURE_PERMISSION_REQUEST at once. Frames are only available after onServiceConnected.
        return if (mRecordService == null) {
            ScreenRecordActivity.start(context)
            CaptureResult(START_CAPTURE_PERMISSION_REQUEST)
        } else {
            // The service call runs on the caller's thread, and fastAnalyzeArea then rewrites the
            // result's rects in place before it is returned.
            mRecordService!!.captureFrameSync().also { result ->
                fastAnalyzeArea(result)
            }
        }
    }

    private fun isRectangleOverlap(a: Rect, b: Rect): Boolean {
        // Strict comparisons mean rects that only share an edge do not overlap: a.right = 20 and
        // b.left = 20 gives 20 < 20, false.
        return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom
    }

    private fun fastAnalyzeArea(result: CaptureResult) {
        if (result.bitmap == null) {
            return
        }

        // toMutableList copies the list but not the Rect objects, so the insets and unions below
        // change the same Rect instances the original list held.
        val rects = result.rects?.toMutableList() ?: return
        if (rects.isEmpty()) {
            return
        }

        // grow every area by the gap and clamp it to the bitmap bounds
        for (rect in rects) {
            // A negative inset grows each side by RECT_GAP; for example, (10,10,50,30) in a
            // 100x100 bitmap becomes (2,2,58,38), and (0,0,20,20) becomes (-8,-8,28,28), then is
            // clamped to (0,0,28,28).
            rect.inset(-RECT_GAP, -RECT_GAP)
            rect.left = max(0, rect.left)
            rect.top = max(0, rect.top)
            // Clamping to the bitmap size keeps the later Bitmap.createBitmap crop in
            // doTextRecognize inside the bitmap.
            rect.right = min(result.bitmap!!.width, rect.right)
            rect.bottom = min(result.bitmap!!.height, rect.bottom)
        }
        // merge overlapping areas into one
        var i = 0
        while (i < rects.size) {
            var j = i + 1
            while (j < rects.size) {
                if (isRectangleOverlap(rects[i], rects[j])) {
                    // rects[i] absorbs rects[j] and j is not advanced, so the element that slides
                    // into position j is compared against the enlarged rect next.
                    rects[i].union(rects[j])
                    rects.removeAt(j)
                    continue
                }
                j++
            }
            i++
        }

        // Replaces the service's list with the padded and merged one; an empty or null list, or a
        // null bitmap, leaves the result untouched.
        result.rects = rects
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    override fun startRecordService(context: Context, resultCode: Int, data: Intent) {
        // The extras pass the permission result code and data intent on to RecordService;
        // BIND_AUTO_CREATE creates the service if needed, and the binder arrives later in
        // onServiceConnected.
        val intent = Intent(context, RecordService::class.java)
        intent.putExtra("project_intent", data)
        intent.putExtra("project_code", resultCode)

        context.applicationContext.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    override suspend fun doTextRecognize(index: Int, captureResult: CaptureResult): OcrResult? {
        // Requires non-null rects and bitmap and an index in range; the rect comes from
        // fastAnalyzeArea, so it lies within the bitmap bounds.
        val rect = captureResult.rects!![index]
        // Metadata describes the cropped area, not the whole frame, with a fixed back-facing,
        // JPEG, zero-rotation setup.
        val metadata = FrameMetadata.Builder()
            .setWidth(rect.width())
            .setHeight(rect.height())
            .setCameraFacing(Facing.BACK)
            .setPictureFormat(PictureFormat.JPEG)
            .setRotation(0)
            .build()

        val targetLanguage = Locale.getDefault().language
        // The Recognizer is reconfigured for the current device language on every call, so a
        // locale change takes effect on the next recognition.
        mTranslator.setup(TransParams(metadata, targetLanguage))

        // Crops a new bitmap covering just the selected area; OCR then sees only that region.
        val scrShot = Bitmap.createBitmap(
            captureResult.bitmap!!, rect.left, rect.top, rect.width(), rect.height()
        )

        return mTranslator.doOcr(scrShot)
    }

    override fun destroyRecognizeService() {
        // The null check makes repeated calls harmless; afterwards captureFrameSync falls back to
        // requesting permission again.
        if (mRecordService != null) {
            mRecordService!!.destroyService()
            // Unbinding lets the service stop, which also drops its listeners; a later grant binds anew.
            mContext.unbindService(this)
            mRecordService = null
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Clearing the reference makes the next capture request go through the permission activity
        // again.
        mRecordService = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        // The listener is registered before the reference is stored and before the state becomes
        // STATE_SERVICE_PREPARED, the state in which the touch handler starts capturing.
        val recordService = IRecordService.Stub.asInterface(service)
        recordService.registerListener(mRemoteCallback)
        this.mRecordService = recordService
        setCurrentState(STATE_SERVICE_PREPARED)
    }

    /**
     * Binder stub handed to the service; its only callback forwards readiness to the current
     * result listener, if one is set.
     */
    private val mRemoteCallback: IRecordListener = object : IRecordListener.Stub() {

        override fun onRecordServiceReady() {
            Log.d("cjslog", "onRecordServiceReady")
            mResultListener?.onRecognizeServiceReady()
        }
    }

    /**
     * Obtained lazily on the first event of a gesture and recycled on ACTION_UP, so each gesture's
     * speed starts from fresh samples.
     */
    private var velocityTracker: VelocityTracker? = null

    override fun delegateRecTouchEvent(e: MotionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        Log.d("cjslog", "original2:${e.x} ${e.y}")
        velocityTracker!!.addMovement(e)
        when (e.action) {
            // A new touch cancels any running capture or recognition and resets to
            // STATE_SERVICE_PREPARED, but only when the service is bound; otherwise the state is
            // left for the permission flow.
            MotionEvent.ACTION_DOWN -> {
                mLastX = e.rawX
                mLastY = e.rawY
                if (mRecordService != null) {
                    mRecognizeJob?.cancel()
                    mCaptureJob?.cancel()
                    setCurrentState(STATE_SERVICE_PREPARED)
                }
            }

            MotionEvent.ACTION_MOVE -> {
                when (mCurrentState) {
                    STATE_INITIALIZE -> {
                        // Euclidean distance from the touch-down point: dx 9 and dy 12 give
                        // exactly 15, which does not pass; dx 12 and dy 12 give about 16.97, which
                        // does.
                        val distance = sqrt(
                            (((e.rawX - mLastX).absoluteValue) *
                                    (e.rawX - mLastX).absoluteValue
                                    + (e.rawY - mLastY).absoluteValue *
                                    (e.rawY - mLastY).absoluteValue)
                        )
                        if (distance > MIN_DISTANCE) {
                            Log.d("cjslog", "asking permission")
                            // With no service bound, this launches ScreenRecordActivity;
                            // STATE_ASKING_PERMISSION has no move branch, so later moves do not
                            // launch it again.
                            captureFrameSync(mContext)
                            setCurrentState(STATE_ASKING_PERMISSION)
                        }
                    }

                    STATE_SERVICE_PREPARED -> {
                        val distance = sqrt(
                            (((e.rawX - mLastX).absoluteValue) *
                                    (e.rawX - mLastX).absoluteValue +
                                    ((e.rawY - mLastY).absoluteValue *
                                            (e.rawY - mLastY).absoluteValue)
                                    )
                        )
                        if (distance > MIN_DISTANCE) {
                            Log.d("cjslog", "start capture picture")
                            // The state changes before the launch, so further moves in the same
                            // drag do not start another capture.
                            setCurrentState(STATE_CAPTURING_PIC)
                            mCaptureJob?.cancel()
                            mCaptureJob =
                                CoroutineScope(Dispatchers.IO).launch(block = captureTask(this))
                        }
                    }

                    STATE_CAPTURED_PIC -> {
                        // Velocities are in pixels per 300 ms. An area is picked only while both
                        // speeds, in either direction, are below MIN_VELOCITY.
                        velocityTracker!!.computeCurrentVelocity(VELOCITY_TIME_MILLIS)
                        val xVelocity = velocityTracker!!.xVelocity
                        val yVelocity = velocityTracker!!.yVelocity
                        // MIN_VELOCITY 80 per 300 ms is about 267 pixels per second, so only a
                        // slow or resting finger selects an area.
                        if (xVelocity.absoluteValue < MIN_VELOCITY && yVelocity.absoluteValue < MIN_VELOCITY) {
                            // Inside run, this is the CaptureTransResult, which is why the launch
                            // below names this@CaptureManager explicitly.
                            mLastResult?.run {
                                // Raw screen coordinates are tested directly against the rects;
                                // Rect.contains includes the left and top edges and excludes the
                                // right and bottom, and the first matching rect wins.
                                captureResult?.let { result ->
                                    val selectedIndex = result.rects?.indexOfFirst { rect ->
                                        rect.contains(e.rawX.toInt(), e.rawY.toInt())
                                    } ?: -1

                                    if (selectedIndex != -1) {
                                        mLastResult!!.workingIndex = selectedIndex
                                        // Leaving STATE_CAPTURED_PIC means moves are ignored while
                                        // recognition runs, since STATE_RECOGNIZE_START and
                                        // STATE_RECOGNIZING have no move branch.
                                        setCurrentState(STATE_RECOGNIZE_START)
                                        mResultListener?.onAreaConfirmed(result.rects!![selectedIndex])
                                        Log.d(
                                            "cjslog",
                                            "recognize picture start: ${result.rects!![selectedIndex]}"
                                        )
                                        mRecognizeJob?.cancel()
                                        mRecognizeJob = CoroutineScope(Dispatchers.Main).launch(
                                            block = recognizeSelectedArea(
                                                selectedIndex, result, this@CaptureManager, e
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // After a first result, moving slowly onto another area recognizes or
                    // translates that area against the same captured frame, without capturing
                    // again.
                    STATE_RECOGNIZED_FINISH, STATE_TRANSLATE_FINISH, STATE_TRANSLATING -> {
                        val lastResult = mLastResult
                        if (lastResult != null) {
                            velocityTracker!!.computeCurrentVelocity(VELOCITY_TIME_MILLIS)
                            val xVelocity = velocityTracker!!.xVelocity
                            val yVelocity = velocityTracker!!.yVelocity
                            if (xVelocity.absoluteValue < MIN_VELOCITY && yVelocity.absoluteValue < MIN_VELOCITY) {
                                val captureResult = lastResult.captureResult!!
                                val selectedIndex = captureResult.rects?.indexOfFirst { rect ->
                                    rect.contains(e.rawX.toInt(), e.rawY.toInt())
                                } ?: -1
                                // A move is ignored while it points at the area whose job is
                                // running, because workingIndex holds that index until the job
                                // resets it to -1.
                                if (selectedIndex != -1 && lastResult.workingIndex != selectedIndex) {
                                    lastResult.workingIndex = selectedIndex
                                    mResultListener?.onAreaConfirmed(captureResult.rects!![selectedIndex])

                                    // The listener chooses the target language and English is the
                                    // default, while the source language is always the device
                                    // language.
                                    val targetLanguage = mResultListener?.transTargetLanguage
                                        ?: Locale.ENGLISH.language
                                    val ocrResult =
                                        lastResult.ocrResultMap?.get(selectedIndex)
                                    // There are three cases: stored OCR for this index only needs
                                    // translating, an existing map without this index needs OCR
                                    // and translation, and a missing map goes to
                                    // recognizeFallback.
                                    if (ocrResult != null) {
                                        mRecognizeJob?.cancel()
                                        mRecognizeJob = CoroutineScope(Dispatchers.Main).launch(
                                            block = recognizeOcrResult(
                                                ocrResult, targetLanguage,
                                                selectedIndex, lastResult, this@CaptureManager, e
                                            )
                                        )
                                    } else if (lastResult.ocrResultMap != null) {
                                        mRecognizeJob?.cancel()
                                        mRecognizeJob = CoroutineScope(Dispatchers.Main).launch(
                                            block = recognizeCachedResult(
                                                selectedIndex, captureResult,
                                                lastResult, this@CaptureManager, e
                                            )
                                        )
                                    } else {
                                        mRecognizeJob?.cancel()
                                        mRecognizeJob = CoroutineScope(Dispatchers.Main).launch(
                                            block = recognizeFallback(
                                                selectedIndex, captureResult,
                                                lastResult, this@CaptureManager, e
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            MotionEvent.ACTION_UP -> {
                if (mRecordService != null) {
                    when (mCurrentState) {
                        // Marks an unfinished capture or translation for discarding;
                        // recognizeSelectedArea checks for this state and drops the result when it
                        // finishes.
                        STATE_CAPTURING_PIC, STATE_RECOGNIZING, STATE_TRANSLATING ->{
                            setCurrentState(STATE_ACTION_CLEAR)
                        }
                        STATE_TRANSLATE_FINISH -> {
                            // A finished gesture resets to capture-ready and forgets the result,
                            // so the next drag captures a new frame; other states, such as
                            // STATE_CAPTURED_PIC, remain as they were.
                            setCurrentState(STATE_SERVICE_PREPARED)
                            mLastResult = null
                        }
                    }
                } else {
                    // Without a service, a lift returns to STATE_INITIALIZE, so the next drag asks
                    // for permission again.
                    setCurrentState(STATE_INITIALIZE)
                }
                // Recycling returns the tracker to the system pool; it must not be used after
                // this, hence the null.
                velocityTracker?.recycle()
                velocityTracker = null
            }
        }
    }

    // Captures the current frame, resets the last result and then moves to STATE_CAPTURED_PIC on the main thread.
    private fun captureTask(manager: CaptureManager): suspend CoroutineScope.() -> Unit = {
        val result = captureFrameSync(mContext)
        mLastResult = CaptureTransResult(result)
        mLastResult?.ocrResultMap = HashMap()
        mLastResult?.transMap = HashMap()
        Log.d(
            "cjslog", "picture capture finish:" +
                    "${mLastResult?.captureResult?.bitmap} ${mLastResult?.captureResult?.rects}"
        )

        // The state changes only after the capture and reset above have finished.
        withContext(Dispatchers.Main) {
            manager.setCurrentState(STATE_CAPTURED_PIC)
        }
    }

    private fun recognizeSelectedArea(
        index: Int,
        result: CaptureResult,
        manager: CaptureManager,
        event: MotionEvent
    ): suspend CoroutineScope.() -> Unit = task@{
        // The job runs on Main, so state changes and listener calls happen there, while OCR and
        // translation switch to IO.
        setCurrentState(STATE_RECOGNIZING)
        // Cancelling mRecognizeJob makes withContext throw CancellationException when it returns,
        // so the state changes and listener calls after it do not run.
        val ocrResult = withContext(Dispatchers.IO) {
            doTextRecognize(index, result)
        }
        setCurrentState(STATE_RECOGNIZED_FINISH)
        if (ocrResult == null) {
            // If the state became STATE_ACTION_CLEAR while recognition ran, the stored result is
            // dropped and the state returns to STATE_SERVICE_PREPARED; otherwise it ends at
            // STATE_TRANSLATE_FINISH.
            if (mCurrentState == STATE_ACTION_CLEAR) {
                setCurrentState(STATE_SERVICE_PREPARED)
                mLastResult = null
            } else {
                setCurrentState(STATE_TRANSLATE_FINISH)
            }
            mResultListener?.onRecoginzedFail()
            return@task
        }
        // Caches the OCR result by area index; a later selection of this area in a finished state
        // only needs translating.
        mLastResult!!.ocrResultMap!![index] = ocrResult

        val targetLang = mResultListener?.transTargetLanguage ?: Locale.ENGLISH.language
        // One text per OCR block, kept in block order, is sent as the translation batch.
        val texts = mutableListOf<String>()
        ocrResult.blocks.forEach { blk ->
            texts.add(blk.text)
        }
        setCurrentState(STATE_TRANSLATING)
        val transResult = withContext(Dispatchers.IO) {
            HiTranslator.getInstance().postTranslate(
                Locale.getDefault().language,
                targetLang,
                texts
            )
        }
        // workingIndex returns to -1 and the translation is stored before onRecognized runs, so
        // the listener sees the complete map.
        mLastResult!!.also {
            it.workingIndex = -1
            it.transMap!![index] = transResult
            mResultListener?.onRecognized(index, it)
        }
        if (mCurrentState == STATE_ACTION_CLEAR) {
            setCurrentState(STATE_SERVICE_PREPARED)
            mLastResult = null
        } else {
            setCurrentState(STATE_TRANSLATE_FINISH)
        }
    }

    /**
     * Translates an area whose OCR is already cached, skipping recognition.
     */
    private fun recognizeOcrResult(
        ocrResult: OcrResult,
        targetLang: String,
        index: Int,
        transResult: CaptureTransResult,
        manager: CaptureManager,
        event: MotionEvent
    ): suspend CoroutineScope.() -> Unit = {
        setCurrentState(STATE_TRANSLATING)
        val texts = mutableListOf<String>()
        ocrResult.blocks.forEach { blk ->
            texts.add(blk.text)
        }
        val res = withContext(Dispatchers.IO) {
            // Translation runs on IO; its result replaces any earlier translation stored for this
            // index.
            HiTranslator.getInstance().postTranslate(
                Locale.getDefault().language,
                targetLang,
                texts
            )
        }
        // STATE_TRANSLATE_FINISH is set before the listener runs, with no check for
        // STATE_ACTION_CLEAR.
        setCurrentState(STATE_TRANSLATE_FINISH)
        transResult.also {
            // Clearing workingIndex lets later moves pick this area again.
            it.workingIndex = -1
            it.transMap!![index] = res
            mResultListener?.onRecognized(index, it)
        }
    }

    /**
     * Recognizes an area that has no cached OCR, stores the OCR result, then translates it.
     */
    private fun recognizeCachedResult(
        index: Int,
        captureResult: CaptureResult,
        transResult: CaptureTransResult,
        manager: CaptureManager,
        event: MotionEvent?
    ): suspend CoroutineScope.() -> Unit = task@{
        manager.setCurrentState(STATE_RECOGNIZING)
        val ocrResult = withContext(Dispatchers.IO) {
            manager.doTextRecognize(
                index,
                captureResult
            )
        }
        manager.setCurrentState(STATE_RECOGNIZED_FINISH)
        if (ocrResult == null) {
            // On OCR failure, the state still ends at STATE_TRANSLATE_FINISH and workingIndex is
            // cleared, so another area or a retry can be picked by moving.
            manager.setCurrentState(STATE_TRANSLATE_FINISH)
            transResult.workingIndex = -1
            manager.mResultListener?.onRecoginzedFail()
            return@task
        }
        transResult.ocrResultMap!![index] = ocrResult
        val tl = manager.mResultListener?.transTargetLanguage
            ?: Locale.ENGLISH.language
        // Block texts are copied into an ArrayList in block order as the batch for postTranslate.
        val sentences = ArrayList(
            ocrResult.blocks
                .map {
                    it.text
                }
        )
        manager.setCurrentState(STATE_TRANSLATING)
        val transR = withContext(Dispatchers.IO) {
            HiTranslator.getInstance().postTranslate(Locale.getDefault().language, tl, sentences)
        }
        // The state becomes STATE_TRANSLATE_FINISH before the listener is notified, so a listener
        // that reads the state sees the finished value.
        manager.setCurrentState(STATE_TRANSLATE_FINISH)
        transResult.workingIndex = -1
        transResult.transMap!![index] = transR
        manager.mResultListener?.onRecognized(index, transResult)
    }

    /**
     * Performs the same recognize-then-translate steps as recognizeCachedResult, with both failure
     * and success ending in STATE_TRANSLATE_FINISH.
     */
    private fun recognizeFallback(
        index: Int,
        captureResult: CaptureResult,
        transResult: CaptureTransResult,
        manager: CaptureManager,
        event: MotionEvent?
    ): suspend CoroutineScope.() -> Unit = task@{
        manager.setCurrentState(STATE_RECOGNIZING)
        val ocrResult = withContext(Dispatchers.IO) {
            manager.doTextRecognize(
                index,
                captureResult
            )
        }
        manager.setCurrentState(STATE_RECOGNIZED_FINISH)
        if (ocrResult == null) {
            manager.setCurrentState(STATE_TRANSLATE_FINISH)
            transResult.workingIndex = -1
            manager.mResultListener?.onRecoginzedFail()
            return@task
        }
        transResult.ocrResultMap!![index] = ocrResult
        val tl = manager.mResultListener?.transTargetLanguage
            ?: Locale.ENGLISH.language
        val sentences = ArrayList(
            ocrResult.blocks
                .map {
                    it.text
                }
        )
        manager.setCurrentState(STATE_TRANSLATING)
        val transR = withContext(Dispatchers.IO) {
            HiTranslator.getInstance().postTranslate(Locale.getDefault().language, tl, sentences)
        }
        manager.setCurrentState(STATE_TRANSLATE_FINISH)
        transResult.workingIndex = -1
        transResult.transMap!![index] = transR
        manager.mResultListener?.onRecognized(index, transResult)
    }

    companion object {
        /**
         * Minimum drag in raw screen pixels from the touch-down point before a permission request
         * or a capture starts.
         */
        const val MIN_DISTANCE = 15

        /**
         * Padding in bitmap pixels added to each side of a text area, growing its width and height
         * by 16 before clamping.
         */
        const val RECT_GAP = 8

        /**
         * The values follow the capture flow in order; delegateRecTouchEvent branches on them and
         * setCurrentState logs them.
         */
        const val STATE_INITIALIZE = 0x00
        const val STATE_ASKING_PERMISSION = 0x01
        const val STATE_PERMISSION_GRANTED = 0x02
        const val STATE_SERVICE_PREPARED = 0x03

        const val STATE_CAPTURING_PIC = 0x04
        const val STATE_CAPTURED_PIC = 0x05

        /**
         * Set when an area is picked, just before recognizeSelectedArea moves the state on to
         * STATE_RECOGNIZING.
         */
        const val STATE_RECOGNIZE_START = 0x06
        const val STATE_RECOGNIZING = 0x07
        const val STATE_TRANSLATING = 0x08
        const val STATE_RECOGNIZED_FINISH = 0x09
        const val STATE_TRANSLATE_FINISH = 0x0A

        /**
         * Set by ACTION_UP while work is still running, so recognizeSelectedArea drops its result
         * when it ends.
         */
        const val STATE_ACTION_CLEAR = 0x0B

        /**
         * Unit passed to computeCurrentVelocity, which makes the velocities pixels per 300 ms.
         */
        private const val VELOCITY_TIME_MILLIS = 300

        /**
         * Both speed components must stay below this, in either direction, for a move to select an
         * area.
         */
        private const val MIN_VELOCITY = 80
    }
}
