/*
 * Drives a photo-translation screen: it takes a picture through an ICameraSource, or an image from
 * the gallery or a share intent, lets the user crop it, runs an ImageTranslate job and draws the
 * translated result back into the crop view. The integer in currentStatus moves between camera,
 * crop and result states, and the control button, the finish button and the back-key broadcast all
 * branch on it. Source and target language tags live in two LiveData fields; they are loaded from
 * MMKV when the view is created, saved on every change and shown through observers. Translation
 * runs as an Rx Flowable kept in translateDisposable. That subscription is disposed when the
 * screen returns to camera state and when the view is destroyed.
 */
package com.cylerex.camera.translate.photo

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.common.FirebaseMLException
import com.photo.translation.R
import com.cylerex.base.common.FrameMetadata
import com.cylerex.base.utils.logEvent
import com.cylerex.camera.edmodo.cropper.CropImageView
import com.cylerex.camera.edmodo.cropper.cropwindow.edge.Edge
import com.cylerex.camera.translate.ocr.ImageTranslate
import com.cylerex.camera.translate.utils.changeLanguageEvent
import com.cylerex.camera.translate.utils.isNetworkConnected
import com.cylerex.camera.translate.utils.pickerClickedEvent
import com.cylerex.camera.translate.utils.replaceImage
import com.cylerex.camera.translate.utils.saveLanguage
import com.cylerex.camera.translate.utils.startTranslateEvent
import com.cylerex.camera.translate.utils.translationFailEvent
import com.cylerex.camera.translate.utils.translationSuccessEvent
import com.cylerex.camera.translate.view.CaptureButton
import com.cylerex.translate.photo.localeToGoogleLanguage
import com.cylerex.translation.activity.CameraActivity
import com.tencent.mmkv.MMKV
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves as the click listener for every control and as the status callback of the camera source,
 * so user input and camera events both end up in methods of this class.
 */
@Keep
class CameraFragment : Fragment(), View.OnClickListener, ICameraSource.Status {
    /**
     * Capture button whose state (camera, crop, result) and animation follow currentStatus; it is
     * lateinit and set in initView, so enterCameraState cannot run before initView.
     */
    private lateinit var mControlView: CaptureButton
    /**
     * Shows the captured or picked image with its crop window, and later the translated bitmap;
     * every use goes through a safe call.
     */
    internal var mCropImageView: CropImageView? = null
    private lateinit var mSelectImage: ImageView

    /**
     * Created in onViewCreated; paused in crop state, opened in camera state and released in
     * onDestroyView.
     */
    private lateinit var mCameraSource: ICameraSource

    /**
     * Holds one of the STATE_ constants from the companion object.
     */
    internal var currentStatus = STATE_CAMERA
    private var translateDisposable: Disposable? = null
    /**
     * Time in milliseconds of the last click seen by onClick, used to drop clicks that come less
     * than 300 ms apart.
     */
    private var singleClickTime: Long = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        checkSourceLegal(context)
    }

    /**
     * Throws unless the host is CameraActivity, so attaching to any other activity fails at once
     * in onAttach.
     */
    private fun checkSourceLegal(context: Context) {
        if (context !is CameraActivity) throw IllegalStateException("must call TranslationController.startCameraCollection to start CameraFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The source must exist before initPreviewView and enterCameraState use it, and the
        // receiver must exist before registerBroadcast registers it.
        mCameraSource = CameraCompatSource()
        initPreviewView(view)
        initView(view)
        cameraBroadcastReceiver = CameraBroadcastReceiver(this)
        registerBroadcast()
        enterCameraState()
        readLanguage(view)
        // A shared image moves the screen straight from camera state into gallery crop state.
        handleIntent()

        mCameraSource.setStatusCallback(this)
    }

    /**
     * Shows a dialog that cannot be cancelled and whose OK button finishes the activity; the
     * exception itself is not displayed.
     */
    override fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    /**
     * Drops the frame when the fragment is detached or the activity is destroyed; otherwise the
     * screen moves into crop state through onImageSaved.
     */
    override fun onPicturetaked(data: ByteArray, metadata: FrameMetadata) {
        if (!isDetached && activity?.isDestroyed == false) {
            onImageSaved(data, metadata)
        }
    }

    override fun onPicturetakeFail(exception: Exception) {
        showErrorAlert(requireActivity(), exception)
    }

    /**
     * Maps 0 to a checked torch box and 1 to an unchecked one; any other value leaves the box
     * unchanged.
     */
    override fun onStatusChange(state: Int) {
        when (state) {
            0 -> {
                flashLight?.isChecked = true
            }
            1 -> {
                flashLight?.isChecked = false
            }
        }
    }

    /**
     * Only ACTION_SEND is handled; when EXTRA_STREAM holds no Uri, the return leaves the screen in
     * camera state.
     */
    private fun handleIntent() {
        requireActivity().intent?.let {
            when (it.action) {
                Intent.ACTION_SEND -> {
                    val uri: Uri = it.getParcelableExtra(Intent.EXTRA_STREAM) ?: return@let
                    setImageFromUri(uri)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        mCameraSource.torch(false)
    }

    /**
     * Unregisters the key receiver, cancels any pending translation and releases the camera, so no
     * callback reaches a view that has been torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        unregisterBroadcast()
        translateDisposable?.takeIf { !it.isDisposed }?.run {
            translateDisposable?.dispose()
            translateDisposable = null
        }
        mCameraSource.release()
    }

    /**
     * Called 100 ms after showCropImageView starts loading the image; it pauses the preview and
     * hides the torch and gallery buttons, so only the crop view and control button stay active.
     */
    private fun enterCropState() {
        mCameraSource.pause()
        mControlView.setState(mControlView.cropState)
        if (mCropImageView?.visibility != View.VISIBLE) {
            mCropImageView?.visibility = View.VISIBLE
        }
        flashLight?.visibility = View.INVISIBLE
        mSelectImage.visibility = View.INVISIBLE
    }

    /**
     * Only hides progress and re-enables the language labels; the rest of the gallery crop setup
     * comes from the delayed enterCropState.
     */
    private fun enterSelectImageState() {
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
    }

    /**
     * Resets everything to the live preview; in screenshot mode it finishes the activity instead
     * and changes nothing else.
     */
    private fun enterCameraState() {
        if (screenShotMode) {
            activity?.finish()
            return
        }
        mCameraSource.open()

        // Disposing here cancels a translation in flight, so its result cannot be drawn over the
        // fresh camera view.
        translateDisposable?.takeIf { !it.isDisposed }?.run {
            translateDisposable?.dispose()
            translateDisposable = null
        }
        currentStatus = STATE_CAMERA
        mControlView.visibility = View.VISIBLE
        mControlView.setState(mControlView.cameraState)
        mControlView.revertAnim()
        mControlView.isClickable = true
        // The crop view is hidden 500 ms later in a coroutine tied to the fragment lifecycle, not
        // at once; no coroutine is launched when the view is already GONE.
        if (mCropImageView?.visibility != View.GONE) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                mCropImageView?.visibility = View.GONE
            }
        }
        mCropImageView?.isEnabled = true
        mCropImageView?.setState(CropImageView.State.NORMAL)
        flashLight?.visibility = View.VISIBLE
        mSelectImage.visibility = View.VISIBLE
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        tvSourceLanguage?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg))
        tvTargetLanguage?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg))
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 1.0f
    }

    /**
     * Locks the UI while translation runs: the labels and the button stop taking clicks and the
     * crop view is disabled, so the crop window cannot change.
     */
    internal fun enterTranslateState() {
        tvSourceLanguage?.isClickable = false
        tvTargetLanguage?.isClickable = false
        mControlView.setState(mControlView.cameraState)
        mControlView.startAnim()
        mControlView.isClickable = false
        // An alpha of 102 out of 255 dims the selector background to about 40 percent;
        // enterResultState sets it back to 255.
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.background?.alpha = 102
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.isClickable = false
        tvSourceLanguage?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg2))
        tvTargetLanguage?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg2))
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 0.5f
        mCropImageView?.isEnabled = false

    }

    /**
     * Unlocks the controls that enterTranslateState disabled and puts the crop view into RESULT
     * state. Both the success and the error consumers call it.
     */
    internal fun enterResultState() {
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        mControlView.revertAnim()
        mControlView.setState(mControlView.resultState)
        mControlView.isClickable = true
        mControlView.visibility = View.VISIBLE
        // STATE_CROP_FROM_GALLERY and a gallery result stay the gallery result. Every other state
        // becomes STATE_RESULT_FROM_CAMERA.
        currentStatus = if (currentStatus == STATE_CROP_FROM_GALLERY || currentStatus == STATE_RESULT_FROM_GALLERY) {
            STATE_RESULT_FROM_GALLERY
        } else {
            STATE_RESULT_FROM_CAMERA
        }
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.background?.alpha = 255
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.isClickable = true
        tvSourceLanguage?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg))
        tvTargetLanguage?.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg))
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 1.0f
        mCropImageView?.isEnabled = false
        mCropImageView?.setState(CropImageView.State.RESULT)
    }

    /**
     * Frame metadata from the last camera capture, passed to ImageTranslate. The gallery path does
     * not change it, so a gallery translation receives whatever the last capture stored, or null.
     */
    private var mMetadata: FrameMetadata? = null
    /**
     * Every clickable control is routed to onClick, and the two language observers are bound to
     * the view lifecycle.
     */
    private fun initView(view: View) {
        mControlView = view.findViewById(R.id.btn_control)
        mControlView.setOnClickListener(this)

        mCropImageView = view.findViewById(R.id.iv_preview)

        mSelectImage = view.findViewById(R.id.iv_select_image)
        mSelectImage.setOnClickListener(this)

        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.setOnClickListener(this)

        view.findViewById<View>(R.id.language_selector).setOnClickListener(this)

        view.findViewById<View>(R.id.iv_finish).setOnClickListener(this)

        flashLight = view.findViewById(R.id.torch_selector)
        flashLight?.setOnClickListener(this)

        tvSourceLanguage = view.findViewById(R.id.tv_source_language)
        tvTargetLanguage = view.findViewById(R.id.tv_target_language)

        tvSourceLanguage?.setOnClickListener(this)
        tvTargetLanguage?.setOnClickListener(this)

        // Shows the language name of the tag, for example "de" shown as "German" when the device
        // language is English.
        sourceLiveData.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(language: String) {
                tvSourceLanguage?.let {
                    val locale = Locale.forLanguageTag(language)
                    it.text = locale.displayLanguage
                }
            }

        })
        targetLiveData.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(language: String) {
                tvTargetLanguage?.let {
                    val locale = Locale.forLanguageTag(language)
                    it.text = locale.displayLanguage
                }
                // A change of target also updates whether the exchange icon is enabled.
                exchangeState()
            }

        })
    }

    private var tvSourceLanguage: TextView? = null
    private var tvTargetLanguage: TextView? = null
    private var flashLight: CheckBox? = null
    /**
     * Both fields start as "en" until readLanguage replaces them with the stored values.
     */
    internal val sourceLiveData = MutableLiveData("en")
    internal val targetLiveData = MutableLiveData("en")

    /**
     * The default source is the device locale only when it equals an entry of the source list; for
     * example, device locale "fr" matches the entry "fr", but "fr-FR" is not equal to "fr", so the
     * default becomes "en".
     */
    private fun readLanguage(view: View) {
        val mmkv = MMKV.defaultMMKV()
        val defaultSourceLang = if (supportSourceLanguages().indexOf(Locale.getDefault()) == -1) {
            "en"
        } else {
            Locale.getDefault().toLanguageTag()
        }
        val sourceLang = mmkv.decodeString(
            "key_source_lang",
            defaultSourceLang
        ) ?: "en"
        // The stored target falls back to Locale.ENGLISH.language ("en"); defaultSourceLang is
        // used only if decodeString returns null.
        val targetLang = mmkv.decodeString(PREFER_KEY_TARGET_LANG, Locale.ENGLISH.language)
            ?: defaultSourceLang

        sourceLiveData.value = sourceLang
        targetLiveData.value = targetLang
    }

    /**
     * Shows a bottom sheet with two wheels, preselected to the current languages. Submitting saves
     * the choice, updates the LiveData and translates again when a result is on screen.
     */
    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, anchorView: View) {
        val bottomSheetDialog = BottomSheetDialog(context)

        val languagePick = LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        bottomSheetDialog.setContentView(languagePick)
        val window = bottomSheetDialog.window
        window?.let {
            // The Material sheet container is made transparent so that the background of the
            // inflated layout is what shows.
            val bottomSheetInternal: View? = window.findViewById(R.id.design_bottom_sheet)
            bottomSheetInternal?.setBackgroundResource(android.R.color.transparent)
        }

        val sourcePicker = languagePick.findViewById<com.cylerex.base.view.WheelView<String>>(R.id.np_source_picker)
        val targetPicker = languagePick.findViewById<com.cylerex.base.view.WheelView<String>>(R.id.np_target_picker)
        val submit = languagePick.findViewById<View>(R.id.submit_language)

        // Preselects the wheel entry whose language tag equals the current source value; with no
        // match the index stays 0.
        val sourceLangTags = supportSourceLanguages()
        val sourceLanguages = Array(sourceLangTags.size()) { index -> sourceLangTags[index].displayLanguage }
        var sourceIndex = 0
        sourceLiveData.value?.let { lang ->
            for (index in sourceLanguages.indices) {
                if (sourceLangTags.get(index)?.toLanguageTag() == lang) {
                    sourceIndex = index
                    break
                }
            }
        }
        sourcePicker.setData(sourceLanguages.toList())
        sourcePicker.setSelectedItemPosition(sourceIndex)

        val targetLangTags = supportTargetLanguages()
        val targetLanguages = Array(targetLangTags.size()) { index -> targetLangTags[index].displayLanguage }
        var targetIndex = 0
        targetLiveData.value?.let { lang ->
            for (index in targetLanguages.indices) {
                if (targetLangTags.get(index)?.toLanguageTag() == lang) {
                    targetIndex = index
                    break
                }
            }
        }

        targetPicker.setData(targetLanguages.toList())
        targetPicker.setSelectedItemPosition(targetIndex)
        // These track the wheels as they scroll; if the user never scrolls, the preselected
        // locales are submitted.
        var sourceLocale = sourceLangTags[sourcePicker.selectedItemPosition]
        var targetLocale = targetLangTags[targetPicker.selectedItemPosition]
        sourcePicker.setOnItemSelectedListener(object : com.cylerex.base.view.WheelView.OnItemSelectedListener<String> {
            override fun onItemSelected(wheelView: com.cylerex.base.view.WheelView<String>, data: String, position: Int) {
                sourceLocale = sourceLangTags.get(position)
            }
        })
        targetPicker.setOnItemSelectedListener(object : com.cylerex.base.view.WheelView.OnItemSelectedListener<String> {
            override fun onItemSelected(wheelView: com.cylerex.base.view.WheelView<String>, data: String, position: Int) {
                targetLocale = targetLangTags.get(position)
            }
        })
        // Persists both tags and pushes them to the LiveData; the observers then refresh the
        // labels and the exchange icon.
        submit.setOnClickListener {
            saveLanguage("key_source_lang", sourceLocale!!.toLanguageTag())
            saveLanguage(PREFER_KEY_TARGET_LANG, targetLocale!!.toLanguageTag())
            sourceLiveData.value = sourceLocale!!.toLanguageTag()
            targetLiveData.value = targetLocale!!.toLanguageTag()
            if (bottomSheetDialog.isShowing) {
                bottomSheetDialog.dismiss()
            }

            val translate = TranslateSubscribe(this)
            val error = TranslateError(this)
            // A shown result is translated again into the newly picked languages
            if (currentStatus == STATE_RESULT_FROM_CAMERA || currentStatus == STATE_RESULT_FROM_GALLERY) {
                // Takes the bitmap now on screen, which is the translated image, and calls
                // changeLanguage on the ImageTranslate from the last run with the raw LiveData
                // tags. Nothing runs when imgTranslate is null.
                mCropImageView?.drawable?.toBitmap()?.let { oldBitmap ->
                    val source = sourceLiveData.value ?: return@let
                    val target = targetLiveData.value ?: return@let
                    translateDisposable = imgTranslate?.changeLanguage(source, target)
                        ?.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                        ?.map {
                            replaceImage(oldBitmap, it)
                        }
                        ?.subscribeOn(Schedulers.single())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.doOnSubscribe {
                            // Moves a result state back to the matching crop state, so the later
                            // enterResultState maps it to the same kind of result, e.g.
                            // RESULT_FROM_GALLERY to CROP_FROM_GALLERY and back to
                            // RESULT_FROM_GALLERY.
                            currentStatus = if (currentStatus == STATE_RESULT_FROM_CAMERA) {
                                STATE_CROP_FROM_CAMERA
                            } else {
                                STATE_CROP_FROM_GALLERY
                            }
                            enterTranslateState()

                            requireView().findViewById<LottieAnimationView>(R.id.progress)?.visibility =
                                View.VISIBLE
                        }
                        ?.doFinally {
                            enterResultState()

                            requireView().findViewById<LottieAnimationView>(R.id.progress)?.visibility =
                                View.GONE

                        }
                        ?.subscribe(translate, error)
                }
            }

            sourceLiveData.value?.let { source ->
                targetLiveData.value?.let { target ->
                    changeLanguageEvent(source, target)
                }
            }
        }
        // Hides the on-screen language selector while the sheet is open and shows it again on
        // dismiss.
        bottomSheetDialog.setOnShowListener {
            requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.visibility = View.INVISIBLE
        }
        bottomSheetDialog.setOnDismissListener {
            requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.visibility = View.VISIBLE
        }
        targetPicker.setVibratorEnable(true)
        sourcePicker.setVibratorEnable(true)
        bottomSheetDialog.show()
    }

    /**
     * Parses the comma-separated tag string into locales on each call; the wheel indices follow
     * the order of the string.
     */
    private fun supportSourceLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(sourceSupportLanguages)
    }

    private fun supportTargetLanguages(): LocaleListCompat {
        return LocaleListCompat.forLanguageTags(targetSupportLanguages)
    }

    /**
     * Swaps the two languages and persists them, for example source en and target fr become source
     * fr and target en; an absent value leaves both unchanged.
     */
    private fun exchangeLanguage(context: Context) {
        val source = targetLiveData.value ?: return
        val target = sourceLiveData.value ?: return

        saveLanguage("key_source_lang", source)
        saveLanguage(PREFER_KEY_TARGET_LANG, target)

        sourceLiveData.value = source
        targetLiveData.value = target
    }

    private fun initPreviewView(view: View) {
        mCameraSource.initialize(requireContext(), view.findViewById(R.id.preview_container), this)
    }

    private fun takePicture(context: Context) {
        mCameraSource.takePicture()
    }

    /**
     * Marks the screen as cropping a camera frame and keeps the metadata for the later
     * translateImage call.
     */
    private fun onImageSaved(data: ByteArray, metadata: FrameMetadata) {
        currentStatus = STATE_CROP_FROM_CAMERA
        cropImageMatchParent()
        showCropImageView(data, metadata = metadata)
        this.mMetadata = metadata
    }

    /**
     * Camera frames fill the constraint area with CENTER_CROP, while cropImageWrapContent uses
     * MATCH_PARENT with FIT_CENTER, so a gallery image is shown whole.
     */
    private fun cropImageMatchParent() {
        mCropImageView?.layoutParams?.apply {
            width = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            mCropImageView?.layoutParams = this
            mCropImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        }
    }

    private fun cropImageWrapContent() {
        mCropImageView?.layoutParams?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            mCropImageView?.layoutParams = this
            mCropImageView?.scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    /**
     * The byte path is used only when both data and metadata are non-null; otherwise the uri is
     * loaded. Glide loads asynchronously, and crop state is entered 100 ms later through the
     * view's message queue.
     */
    private fun showCropImageView(data: ByteArray? = null, uri: Uri? = null, metadata: FrameMetadata? = null) {
        mCropImageView?.also {

            if (data != null && metadata != null) {
                Glide.with(this).load(data).into(it)
            } else {
                Glide.with(this).load(uri).into(it)
            }
            it.postDelayed({
                enterCropState()
            }, 100)
        }
    }

    /**
     * The message is always camera_unavailable whatever the exception, and OK finishes the
     * activity.
     */
    private fun showErrorAlert(context: Context, exc: Exception) {
        val builder = AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.camera_unavailable)
            .setPositiveButton(android.R.string.ok) { _, _ -> activity?.finish() }
            .setCancelable(false)
        builder.create().show()
    }

    /**
     * Takes the bitmap of the crop region and the bitmap of the full image. If either is null or
     * the crop throws, the error toast is shown and the method returns before any state change or
     * translation starts.
     */
    private fun croppedImage(context: Context) {
        val cropRect = RectF(
            Edge.LEFT.coordinate, Edge.TOP.coordinate,
            Edge.RIGHT.coordinate, Edge.BOTTOM.coordinate
        )
        var croppedBitmap: Bitmap? = null
        var completedBitmap: Bitmap? = null
        try {
            croppedBitmap = mCropImageView?.croppedImage
            completedBitmap = mCropImageView?.drawable?.toBitmap()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (croppedBitmap == null || completedBitmap == null) {
                recognitionFailure()
                return
            }
        }
        showProgressBar()
        enterTranslateState()
        // Tags are mapped through localeToGoogleLanguage; a tag with no mapping falls back to
        // "en".
        val sourceLanguage = sourceLiveData.value ?: "en"
        val targetLanguage = targetLiveData.value ?: "en"
        // bindUntilEvent ends the stream at ON_DESTROY, and results are delivered on the main
        // thread to consumers that hold the fragment only weakly.
        translateDisposable = translateImage(
            context, croppedBitmap, localeToGoogleLanguage[sourceLanguage] ?: "en",
            localeToGoogleLanguage[targetLanguage] ?: "en"
        )
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .map {
                // Combines the full image with the translation output and the result_mask colour,
                // so the result covers the whole picture and not only the crop.
                replaceImage(completedBitmap!!, it, ContextCompat.getColor(requireContext(), R.color.result_mask))
            }
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(TranslateSubscribe(this), TranslateError(this))

    }

    /**
     * Stores a new ImageTranslate in imgTranslate so languagePicker can later run changeLanguage
     * on the same job.
     */
    private fun translateImage(
        context: Context, bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String
    ): Flowable<Bitmap> {
        Log.d("cjslog", "source:$sourceLanguage $targetLanguage")
        imgTranslate = ImageTranslate(requireContext(), bitmap, sourceLanguage, targetLanguage, mMetadata)
        return imgTranslate!!.translate()
    }

    private fun recognitionFailure(exc: Throwable? = null) {
        hideProgressBar()
        showTranslateError(exc)
    }

    /**
     * Holds the fragment through a WeakReference, so a pending stream does not keep it alive; a
     * result that arrives after collection or detach is dropped.
     */
    private class TranslateSubscribe(cameraFragment: CameraFragment) : Consumer<Bitmap?> {
        private val weakRefer = WeakReference(cameraFragment)
        override fun accept(newBitmap: Bitmap?) {
            val cameraFragment = weakRefer.get() ?: return
            if (cameraFragment.isDetached) {
                return
            }
            cameraFragment.recognitionSuccess(newBitmap)
            cameraFragment.enterResultState()
            // Logged after enterResultState, so the event carries the result state and not the
            // crop state.
            translationSuccessEvent(cameraFragment.currentStatus)
        }

    }

    /**
     * Shows the error toast and still switches to result state, so the control button then leads
     * back to the camera.
     */
    private class TranslateError(cameraFragment: CameraFragment) : Consumer<Throwable?> {
        private val weakRefer = WeakReference(cameraFragment)
        override fun accept(exc: Throwable?) {
            val cameraFragment = weakRefer.get() ?: return
            if (cameraFragment.isDetached) {
                return
            }
            cameraFragment.requireContext()
            exc?.printStackTrace()
            cameraFragment.recognitionFailure(exc)
            cameraFragment.enterResultState()
        }

    }

    /**
     * Replaces the crop view image with the translated bitmap; a null bitmap clears it.
     */
    private fun recognitionSuccess(newBitmap: Bitmap?) {
        if (this.isDetached)
            return
        mCropImageView?.setImageBitmap(newBitmap)
        hideProgressBar()
    }

    private fun showProgressBar() {
        view?.findViewById<LottieAnimationView>(R.id.progress)?.also {
            if (it.visibility != View.VISIBLE) it.visibility = View.VISIBLE
        }
    }

    private fun hideProgressBar() {
        view?.findViewById<LottieAnimationView>(R.id.progress)?.also {
            if (it.visibility != View.GONE) it.visibility = View.GONE
        }
    }

    /**
     * Chooses the text by exception type: FirebaseMLException gives the model download message,
     * IOException the network message, and anything else, null included, no_content_identified.
     * Nothing happens once the view is gone.
     */
    private fun showTranslateError(exc: Throwable? = null) {
        if (view != null) {
            val message = when (exc) {
                is FirebaseMLException -> R.string.waiting_recognition_model_download
                is IOException -> R.string.network_unavailable
                else -> R.string.no_content_identified
            }
            requireView().findViewById<LinearLayout>(R.id.fail_toast)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.fail_toast_text)?.setText(message)
            // Hides the toast after 2000 ms, looking the view up again through view?, so nothing
            // happens if it has been destroyed in the meantime.
            requireView().findViewById<LinearLayout>(R.id.fail_toast)?.postDelayed({
                view?.findViewById<LinearLayout>(R.id.fail_toast)?.also {
                    it.visibility = View.GONE
                }
            }, 2000)
            translationFailEvent(currentStatus, exc)
        }
    }

    /**
     * Entry point for gallery picks and shared images; the image is shown whole, and crop state
     * follows after the delayed enterCropState.
     */
    fun setImageFromUri(uri: Uri) {
        currentStatus = STATE_CROP_FROM_GALLERY
        cropImageWrapContent()
        showCropImageView(uri = uri)
        enterSelectImageState()
    }

    private var screenShotMode: Boolean = false

    /**
     * When set, the next call to enterCameraState finishes the activity instead of reopening the
     * camera.
     */
    fun setScreenShotMode(mode: Boolean) {
        screenShotMode = mode
    }

    /**
     * Every click resets the window, including ignored ones: clicks at 1000, 1200 and 1450 ms are
     * all less than 300 ms apart, so only the first is handled.
     */
    override fun onClick(v: View) {
        val currentClickTime = System.currentTimeMillis()
        val sinceLastClick = currentClickTime - singleClickTime
        // Ignore clicks within 300 ms of the previous one
        if (sinceLastClick < 300) {
            singleClickTime = currentClickTime
            return
        }
        singleClickTime = currentClickTime
        when (v.id) {
            R.id.btn_control -> {
                // The network check applies in every state, including the return from a result to
                // the camera.
                if (!isNetworkConnected(v.context)) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                mControlView.startAnim()
                when (currentStatus) {
                    STATE_CAMERA -> {
                        takePicture(v.context)
                        logEvent("PT_camera_click")
                    }
                    // Crop states start translation of the selected region.
                    STATE_CROP_FROM_CAMERA, STATE_CROP_FROM_GALLERY -> {
                        croppedImage(v.context)
                        startTranslateEvent(currentStatus)
                    }
                    STATE_RESULT_FROM_CAMERA, STATE_RESULT_FROM_GALLERY -> {
                        enterCameraState()
                    }
                }
            }
            R.id.iv_select_image -> {
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                // The picked image comes back through onActivityResult under
                // REQUEST_CODE_SELECT_IMAGE.
                startActivityForResult(intent, REQUEST_CODE_SELECT_IMAGE)

                logEvent("PT_gallery_click")
            }
            R.id.torch_selector -> {
                val checkable = v as? Checkable
                // The click has already toggled the checkbox, so the torch follows its new checked
                // state.
                mCameraSource.torch(checkable?.isChecked == true)

                logEvent("PT_flash_click")
            }
            R.id.iv_finish -> {
                // Crop and result states go back to the live camera, and camera state closes the
                // activity; the back-key receiver uses the same rule.
                if (currentStatus == STATE_CROP_FROM_CAMERA
                    || currentStatus == STATE_CROP_FROM_GALLERY
                    || currentStatus == STATE_RESULT_FROM_CAMERA
                    || currentStatus == STATE_RESULT_FROM_GALLERY
                ) {
                    enterCameraState()
                } else {
                    activity?.finish()
                }
            }
            R.id.tv_source_language, R.id.tv_target_language, R.id.language_selector -> {
                languagePicker(v.context, v)
                pickerClickedEvent(currentStatus)
            }
            R.id.iv_exchange -> {
                exchangeLanguage(v.context)
            }
        }
    }

    /**
     * Enables the exchange icon only when the target tag is found with String.contains in the
     * source list string; for example, target "fr" enables it and "ja" disables it.
     */
    private fun exchangeState() {
        val target = targetLiveData.value ?: return
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.apply {
            this.isEnabled = sourceSupportLanguages.contains(target)
        }
    }

    /**
     * The image request reuses setImageFromUri; the two language requests only persist the
     * returned tag and do not update the LiveData.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_SELECT_IMAGE -> {
                val uri = data?.data
                if (uri != null) {
                    currentStatus = STATE_CROP_FROM_GALLERY
                    setImageFromUri(uri)
                }
            }

            REQUEST_CODE_SELECT_SOURCE_LANGUAGE -> {
                data?.getStringExtra("languageTag")?.let {
                    saveLanguage("key_source_lang", it)
                }
            }
            REQUEST_CODE_SELECT_TARGET_LANGUAGE -> {
                data?.getStringExtra("languageTag")?.let {
                    saveLanguage(PREFER_KEY_TARGET_LANG, it)
                }
            }
        }
    }

    /**
     * Listens on LocalBroadcastManager for "key_event_action", so key events sent through it reach
     * CameraBroadcastReceiver.
     */
    private fun registerBroadcast() {
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(cameraBroadcastReceiver, IntentFilter("key_event_action"))
    }

    private fun unregisterBroadcast() {
        LocalBroadcastManager.getInstance(requireContext())
            .unregisterReceiver(cameraBroadcastReceiver)
    }

    /**
     * The last ImageTranslate created by translateImage, reused by languagePicker to translate
     * again.
     */
    internal var imgTranslate: ImageTranslate? = null

    /**
     * Comma-separated language tags read by LocaleListCompat.forLanguageTags; the source list also
     * decides whether an exchange is allowed.
     */
    private val sourceSupportLanguages: String by lazy {
        "ca,da,nl,en,fi,fr,de,hu,it,la,no,pl,pt,ro,es,sv,tr,sw"
    }

    private val targetSupportLanguages: String by lazy {
        "en,hi,de,lo,ps,pt,lt,hr,lv,hu,hy,uk,yo,mg,ur,ig,mk,haw,ml,mn,af,mr,uz-Latn,id-ID,ms,el,mt,eo," +
                "is,it,am,my,es,zh-CN,he-IL,et,eu,ar,vi,nb-NO,ja,ne,az-Latn,fa,zu,ro,nl,be,fi,ru,bg," +
                "bn,fr,bs-Latn,fy,ka,si,sk,sl,ga,sn,so,gd,ca,sq,sr-Latn,kk,km,kn,sv,ko,sw,gl,ta,gu,ky,cs,xh,pa-Guru," +
                "te,tg,th,cy,lb,ha,pl,da,tr"
    }

    /**
     * Handles key events relayed by local broadcast; a missing extra defaults to KEYCODE_BACK, so
     * an intent without it acts as back, and other key codes are ignored.
     */
    private class CameraBroadcastReceiver(cameraFragment: CameraFragment) : BroadcastReceiver() {
        private val weakReference = WeakReference(cameraFragment)
        override fun onReceive(context: Context, intent: Intent) {
            val cameraFragment = weakReference.get() ?: return
            val action = intent.action
            when (action) {
                "key_event_action" -> {
                    when (intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_BACK)) {
                        KeyEvent.KEYCODE_BACK -> {
                            if (cameraFragment.currentStatus == STATE_CROP_FROM_CAMERA
                                || cameraFragment.currentStatus == STATE_CROP_FROM_GALLERY
                                || cameraFragment.currentStatus == STATE_RESULT_FROM_CAMERA
                                || cameraFragment.currentStatus == STATE_RESULT_FROM_GALLERY
                            ) {
                                cameraFragment.enterCameraState()
                            } else {
                                cameraFragment.activity?.finish()
                            }
                        }
                    }
                }
            }
        }

    }


    /**
     * Assigned in onViewCreated before registerBroadcast and passed again to unregisterBroadcast
     * in onDestroyView.
     */
    private lateinit var cameraBroadcastReceiver: CameraBroadcastReceiver

    /**
     * The two result states tell a camera result from a gallery result, and the request codes
     * select the branch in onActivityResult.
     */
    companion object {
        const val STATE_CAMERA = 100
        const val STATE_CROP_FROM_CAMERA = 200
        const val STATE_SELECT_IMAGE = 300

        const val STATE_RESULT_FROM_CAMERA = 400
        const val STATE_RESULT_FROM_GALLERY = 401

        const val STATE_CROP_FROM_GALLERY = 500

        const val REQUEST_CODE_SELECT_IMAGE = 1000

        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200

        /**
         * Key used for the target language with decodeString and saveLanguage; the source language
         * uses the literal "key_source_lang".
         */
        private const val PREFER_KEY_TARGET_LANG = "key_target_lang"
    }
}
