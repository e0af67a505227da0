/*
 * Drives a photo translation screen: an image from the camera, the gallery or a share intent is
 * loaded by Glide into the preview image, handed to the ImageTranslate view model, and the
 * translated bitmap is drawn into an overlay above it. The integer currentStatus moves from
 * STATE_CAMERA through a translating state to a success or fail result state, and
 * enterCameraState, enterTranslateState and enterResultState restyle the controls to match. The
 * source and target language tags live in two LiveData fields that the label observers, the
 * bottom-sheet picker and the swap button all read and write. The listener and observer classes in
 * this package call back into the fragment's internal members, so those members and their call
 * order form one flow. The back-key broadcast and the finish button both go from a result back to
 * the camera, or otherwise close the activity.
 */
package com.cylerex.translate.activity

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.ml.common.FirebaseMLException
import com.photo.translation.R
import com.cylerex.translate.base.common.FrameMetadata
import com.cylerex.translate.base.utils.CustomLocale
import com.cylerex.translate.base.utils.firebaseSourceSupportLanguages
import com.cylerex.translate.base.utils.googleVisionLanguages
import com.cylerex.translate.base.utils.targetSupportLanguages
import com.cylerex.translate.base.utils.getLocaleListCompat
import com.cylerex.translate.base.utils.isNetworkConnected
import com.cylerex.translate.base.utils.saveLanguage
import com.cylerex.translate.base.utils.logEvent
import com.cylerex.translate.base.utils.translationFailEvent
import com.cylerex.translate.base.utils.pickerClickedEvent
import com.cylerex.translate.base.view.CaptureButton
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.camera.view.CameraView
import com.cylerex.translate.datasource.CameraCompatSource
import com.cylerex.translate.datasource.ICameraSource
import com.cylerex.translate.ocr.ImageTranslate
import com.cylerex.translate.ocr.OcrDispatcher

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps the screen's mode in currentStatus using the companion's STATE_ codes; onClick, the
 * preview touch listener, the back-key receiver and LanguagePickerClickListener all branch on that
 * value, so a new state must be added to each of those checks.
 */
@androidx.annotation.RestrictTo(androidx.annotation.RestrictTo.Scope.LIBRARY)
@androidx.annotation.Keep
class CameraFragment : Fragment(), View.OnClickListener, ICameraSource.Status {

    private lateinit var mControlView: CaptureButton
    /**
     * Shows the captured or picked photo; it is the Glide target whose load triggers OCR in
     * OcrResourceListener, and LanguagePickerClickListener reads its drawable to decide whether a
     * retranslation can run.
     */
    var mPreviewResult: ImageView? = null
    /**
     * Holds the translated bitmap drawn over mPreviewResult; it is hidden while translating and
     * made visible by RecognitionImageListener once loaded.
     */
    private var mOverlay: ImageView? = null
    private lateinit var mSelectImage: ImageView
    private var mProgressView: View? = null
    /**
     * Starts in STATE_CAMERA; it is public because the listener classes in this package read and
     * rewrite it.
     */
    var currentStatus = STATE_CAMERA
    /**
     * Language tags for the OCR source and the translation target; the initial "en" values are
     * replaced by readLanguage once the observers from initView are attached, and the source may
     * also hold "auto".
     */
    val sourceLiveData = MutableLiveData<String>("en")
    val targetLiveData = MutableLiveData<String>("en")
    /**
     * Created lazily on first access through TranslateViewModelFactory, which calls
     * requireContext, so it must not be touched before the fragment is attached.
     */
    internal val translateViewModel: ImageTranslate by viewModels(
        factoryProducer = TranslateViewModelFactoryProvider(this)
    )
    private lateinit var cameraBroadcastReceiver: CameraBroadcastReceiver
    /**
     * Debounce timestamp for onClick; only onResume and rejected clicks move it forward.
     */
    private var singleClickTime: Long = 0

    private var tvSourceLanguage: TextView? = null
    private var tvTargetLanguage: TextView? = null
    private var flashLight: CheckBox? = null

    private lateinit var mCameraSource: ICameraSource

    /**
     * Frame description passed with each translate call; set from the camera in onImageSaved, or
     * built from the bitmap size by OcrResourceListener when still null.
     */
    var mMetadata: FrameMetadata? = null

    /**
     * Torch state saved at capture time and restored by enterCameraState, because onImageSaved
     * switches the torch off for the result screen.
     */
    private var mPreTorchState: Boolean = false

    /**
     * When true, leaving a result finishes the activity instead of reopening the camera; set
     * through setScreenShotMode.
     */
    private var screenShotMode: Boolean = false

    /**
     * Status codes grouped by hundreds: 100 for the camera, 400 to 403 for results (camera or
     * gallery, success or fail), 500 and 501 for translating; the REQUEST_CODE_ values are the
     * request codes handled in onActivityResult.
     */
    companion object {
        const val STATE_CAMERA = 100
        const val STATE_SELECT_IMAGE = 300
        const val STATE_RESULT_FROM_CAMERA_SUCCESS = 400
        const val STATE_RESULT_FROM_GALLERY_SUCCESS = 401
        const val STATE_RESULT_FROM_CAMERA_FAIL = 402
        const val STATE_RESULT_FROM_GALLERY_FAIL = 403
        const val STATE_TRANSLATING_CAMERA = 500
        const val STATE_TRANSLATING_GALLERY = 501
        const val REQUEST_CODE_SELECT_IMAGE = 1000
        const val REQUEST_CODE_SELECT_SOURCE_LANGUAGE = 1100
        const val REQUEST_CODE_SELECT_TARGET_LANGUAGE = 1200
        /**
         * Preference key for the target tag; the source key is written as a literal in the same
         * calls.
         */
        private const val PREFER_KEY_TARGET_LANG = "key_target_lang"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * Order matters: mCameraSource must exist before initPreviewView uses it, initView must assign
     * mControlView and the observers before enterCameraState and readLanguage touch them, and
     * handleIntent runs after enterCameraState so a shared image replaces the camera state it set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCameraSource = CameraCompatSource()
        initPreviewView(view)
        initView(view)
        cameraBroadcastReceiver = CameraBroadcastReceiver(this)
        registerBroadcast()
        enterCameraState()
        readLanguage(view)
        handleIntent()
        mCameraSource.setStatusCallback(this)
    }

    /**
     * Camera setup errors end in the same blocking alert as capture errors.
     */
    override fun cameraInitializeFail(exception: Exception) {
        showErrorAlert(requireContext(), exception)
    }

    /**
     * Ignores the picture when the fragment is detached or its activity is gone, since
     * onImageSaved starts Glide and touches the views.
     */
    override fun onPicturetaked(data: ByteArray, metadata: FrameMetadata) {
        if (!isDetached && activity != null && activity?.isDestroyed == false) {
            onImageSaved(data, metadata)
        }
    }

    override fun onPicturetakeFail(exception: Exception) {
        showErrorAlert(requireActivity(), exception)
    }

    /**
     * Keeps the flash checkbox in step with torch changes reported by the camera source; other
     * states are ignored.
     */
    override fun onStatusChange(state: Int) {
        when (state) {
            ICameraSource.STATE_TORCH_ON -> {
                flashLight?.isChecked = true
            }
            ICameraSource.STATE_TORCH_OFF -> {
                flashLight?.isChecked = false
            }
        }
    }

    /**
     * An ACTION_SEND intent carrying an EXTRA_STREAM Uri is translated right away as a gallery
     * image; any other action leaves the camera state as it is.
     */
    private fun handleIntent() {
        when (requireActivity().intent?.action) {
            Intent.ACTION_SEND -> {
                (requireActivity().intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))?.let {
                    setImageFromGallery(it)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Switches the torch off while paused; it is only turned back on by a later enterCameraState,
     * using mPreTorchState.
     */
    override fun onPause() {
        super.onPause()
        mCameraSource.torch(false)
    }

    /**
     * Unregisters the back-key receiver that onViewCreated registered, so each view creation pairs
     * one register with one unregister.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        unregisterBroadcast()
        translateViewModel.cleanUp()
    }

    /**
     * Resets the UI to live camera mode: clears both Glide images, shows the capture button in its
     * camera look, re-enables the language labels and restores the torch state from before the
     * last capture.
     */
    internal fun enterCameraState() {
        // In screenshot mode leaving a result closes the activity instead of showing the camera.
        if (screenShotMode) {
            activity?.finish()
            return
        }
        // If there is no context or either image view is null, the method returns here and the
        // status and controls stay as they were.
        Glide.with(context ?: return).clear(mPreviewResult ?: return)
        Glide.with(context ?: return).clear(mOverlay ?: return)
        currentStatus = STATE_CAMERA
        mControlView.visibility = View.VISIBLE
        mControlView.setState(mControlView.cameraState)
        mControlView.revertAnim()
        mControlView.isClickable = true
        mOverlay?.visibility = View.GONE
        // The preview is hidden after a 500 ms delay rather than at once; the coroutine belongs to
        // the fragment's lifecycleScope, so it is dropped if the fragment is destroyed first.
        if (mPreviewResult?.visibility != View.GONE) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                mPreviewResult?.visibility = View.INVISIBLE
            }
        }
        flashLight?.visibility = View.VISIBLE
        mSelectImage.visibility = View.VISIBLE
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        // The swap button is only restored when exchangeState left it enabled; a disabled one
        // keeps its 0.5 alpha.
        if (requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled == true) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 1f
            requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isClickable = true
        }
        mCameraSource.torch(mPreTorchState)
    }

    /**
     * Locks the screen while a picture is translated: labels, selector and swap button stop taking
     * clicks, the capture button animates and stops taking clicks, and the overlay, flash and
     * gallery buttons are hidden. Callers set currentStatus to a TRANSLATING state around this
     * call.
     */
    internal fun enterTranslateState() {
        tvSourceLanguage?.isClickable = false
        tvTargetLanguage?.isClickable = false
        mControlView.startAnim()
        mControlView.isClickable = false
        // 102 of 255 is about 40 % opacity for the selector background; enterResultState sets it
        // back to 255.
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.background?.alpha =
            102
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.isClickable = false
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg2
            )
        )
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 0.5f
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isClickable = false
        mOverlay?.visibility = View.INVISIBLE
        flashLight?.visibility = View.INVISIBLE
        mSelectImage.visibility = View.INVISIBLE
    }

    /**
     * Shows the result: the capture button takes its result look and becomes clickable again, so
     * the next press goes back to the camera through onClick. Both result observers call it after
     * recognitionSuccess or recognitionFailure has set the final status.
     */
    internal fun enterResultState() {
        hideProgressBar()
        tvSourceLanguage?.isClickable = true
        tvTargetLanguage?.isClickable = true
        mControlView.revertAnim()
        mControlView.setState(mControlView.resultState)
        mControlView.isClickable = true
        mControlView.visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.background?.alpha = 255
        requireView().findViewById<ConstraintLayout>(R.id.language_selector)?.isClickable = true
        tvSourceLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        tvTargetLanguage?.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.camera_tool_bg
            )
        )
        if (requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled == true) {
            requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.alpha = 1f
            requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isClickable = false
        }
        flashLight?.visibility = View.INVISIBLE
        mSelectImage.visibility = View.INVISIBLE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView(root: View) {
        mControlView = root.findViewById<CaptureButton>(R.id.btn_control).apply {
            setOnClickListener(this@CameraFragment)
        }
        mPreviewResult = root.findViewById<ImageView>(R.id.iv_preview)
        mOverlay = root.findViewById<ImageView>(R.id.overlay)
        mSelectImage = root.findViewById<ImageView>(R.id.iv_select_image).apply {
            setOnClickListener(this@CameraFragment)
        }
        mProgressView = root.findViewById(R.id.progress)
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)
            ?.setOnClickListener(this)
        root.findViewById<View>(R.id.language_selector).setOnClickListener(this)
        root.findViewById<View>(R.id.iv_finish).setOnClickListener(this)
        flashLight = root.findViewById(R.id.torch_selector)
        flashLight?.setOnClickListener(this)
        tvSourceLanguage = root.findViewById(R.id.tv_source_language)
        tvTargetLanguage = root.findViewById(R.id.tv_target_language)
        tvSourceLanguage?.setOnClickListener(this)
        tvTargetLanguage?.setOnClickListener(this)
        // A tag of "auto" shows the localized auto label; any other tag shows the language name in
        // the device locale, e.g. "fr" shows French on an English device.
        sourceLiveData.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(languageTag: String) {
                tvSourceLanguage?.text = if (languageTag == "auto") {
                    getString(R.string.auto)
                } else {
                    Locale.forLanguageTag(languageTag).displayLanguage
                }
            }
        })
        // Only the target observer calls exchangeState, so writers set the source before the
        // target and the check sees both new values, as exchangeLanguage, readLanguage and
        // LanguagePickerClickListener do.
        targetLiveData.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(languageTag: String) {
                tvTargetLanguage?.text = Locale.forLanguageTag(languageTag).displayLanguage
                exchangeState()
            }
        })
        // While a successful result is shown, pressing the preview hides the overlay to reveal the
        // original photo and releasing shows the translation again; in other states touches change
        // nothing.
        mPreviewResult?.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS || currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            if (mOverlay?.visibility != View.GONE) mOverlay?.visibility = View.GONE
                        }
                        MotionEvent.ACTION_UP -> {
                            if (mOverlay?.visibility != View.VISIBLE) mOverlay?.visibility =
                                View.VISIBLE
                        }
                    }
                }
                // Returning true consumes every touch, so the up event after a down event is
                // delivered here too.
                return true
            }
        })
    }

    /**
     * Loads the saved pair from the prefer_camera preferences; a missing source falls back to
     * "auto" and a missing target to the device language, e.g. "de" on a German device. Without a
     * context nothing is read and the initial "en" values stay.
     */
    private fun readLanguage(root: View) {
        val prefer = context?.getSharedPreferences(
            "prefer_camera",
            Context.MODE_PRIVATE
        ) ?: return
        val sourceLang =
            prefer.getString("key_source_lang", "auto") ?: "auto"
        val targetLang =
            prefer.getString(
                PREFER_KEY_TARGET_LANG,
                Locale.getDefault().language
            )
                ?: Locale.getDefault().language
        sourceLiveData.value = sourceLang
        targetLiveData.value = targetLang
    }

    /**
     * Shows a bottom sheet with two wheels preselected at the current tags; choices go into shared
     * holders and are applied only when the submit view is pressed, through
     * LanguagePickerClickListener.
     */
    @SuppressLint("InflateParams")
    private fun languagePicker(context: Context, anchorView: View) {
        val dialog = BottomSheetDialog(requireActivity())
        val root =
            LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        dialog.setContentView(root)
        dialog.window?.findViewById<View>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)
        val sourcePicker = root.findViewById<WheelView<CustomLocale>>(R.id.np_source_picker)
        val targetPicker = root.findViewById<WheelView<CustomLocale>>(R.id.np_target_picker)
        val submit = root.findViewById<View>(R.id.submit_language)
        // With Google OCR enabled, getLocaleListCompat also receives googleVisionLanguages when
        // building the source list.
        val supportSourceLanguages =
            if (OcrDispatcher.googleOcrEnable) firebaseSourceSupportLanguages.getLocaleListCompat(
                googleVisionLanguages
            ) else firebaseSourceSupportLanguages.getLocaleListCompat()
        // One extra slot for "auto" at index 0, so every supported locale moves up by one: with 3
        // supported languages the wheel has 4 items and the locale at list index 1 sits at wheel
        // index 2.
        val supportSourceLanguageSize = supportSourceLanguages.size() + 1
        val sourceValues = Array<CustomLocale>(supportSourceLanguageSize) {
            if (it == 0) CustomLocale("auto", getString(R.string.auto)) else {
                CustomLocale(
                    supportSourceLanguages[it - 1].language,
                    supportSourceLanguages[it - 1].displayLanguage
                )
            }
        }
        // Source picker
        val sourceTag = sourceLiveData.value
        // Stays 0, the auto entry, when the saved tag is not in the list; there is no break, so
        // the last matching index wins.
        var sourcePosition = 0
        sourceTag?.let { tag ->
            sourceValues.forEachIndexed { index, customLocale ->
                if (customLocale.languageTag == tag) sourcePosition = index
            }
        }
        sourcePicker.data = sourceValues.toList()
        sourcePicker.selectedItemPosition = sourcePosition

        val supportTargetLanguages = targetSupportLanguages.getLocaleListCompat()
        val supportTargetLanguageSize = supportTargetLanguages.size()
        val targetValues = Array<CustomLocale>(supportTargetLanguageSize) {
            CustomLocale(
                supportTargetLanguages[it].language,
                supportTargetLanguages[it].displayLanguage
            )
        }
        // Target picker
        val targetTag = targetLiveData.value
        // Set to the first target locale whose language equals the saved tag; the loop stops at
        // that match.
        var targetPosition = 0
        targetTag?.let { tag ->
            for (position in 0..supportTargetLanguageSize) {
                val language = supportTargetLanguages[position]?.language
                if (language == tag) {
                    targetPosition = position
                    break
                }
            }
        }
        targetPicker.data = targetValues.toList()
        targetPicker.selectedItemPosition = targetPosition
        // Mutable holders shared by the wheel listeners and the submit listener; they start at the
        // preselected items, so pressing submit without scrolling saves the current pair.
        val selectedSource = Ref.ObjectRef<CustomLocale>()
        selectedSource.element = sourceValues[sourcePicker.selectedItemPosition]
        val sourceSelectedListener = SourceLocaleSelectedListener(selectedSource)
        val selectedTarget = Ref.ObjectRef<CustomLocale>()
        selectedTarget.element = targetValues[targetPicker.selectedItemPosition]
        val targetSelectedListener = TargetLocaleSelectedListener(selectedTarget)
        sourcePicker.onItemSelectedListener = sourceSelectedListener
        targetPicker.onItemSelectedListener = targetSelectedListener
        submit.setOnClickListener(
            LanguagePickerClickListener(
                this,
                context,
                selectedSource,
                selectedTarget,
                dialog,
                anchorView
            )
        )
        // The language bar on the main screen is hidden while the sheet is visible and shown again
        // on any dismiss, whether by submit or by a cancel gesture.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface?) {
                requireView().findViewById<ConstraintLayout>(R.id.language_selector)
                    ?.visibility = View.INVISIBLE
            }

        })
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                requireView().findViewById<ConstraintLayout>(R.id.language_selector)
                    ?.visibility = View.VISIBLE
            }
        })
        targetPicker.setVibratorEnable(true)
        sourcePicker.setVibratorEnable(true)
        dialog.show()
    }

    /**
     * Swaps the pair and saves both before updating the LiveData fields, e.g. fr to en becomes en
     * to fr. Returns with no change if either value is null.
     */
    private fun exchangeLanguage(context: Context) {
        val source = targetLiveData.value ?: return
        val target = sourceLiveData.value ?: return
        context.saveLanguage("key_source_lang", source)
        context.saveLanguage(PREFER_KEY_TARGET_LANG, target)
        sourceLiveData.value = source
        targetLiveData.value = target
    }

    private fun initPreviewView(root: View) {
        val cameraView = root.findViewById<CameraView>(R.id.preview_container)
        mCameraSource.initialize(requireContext(), cameraView, this)
    }

    /**
     * Only starts the capture; onPicturetaked or onPicturetakeFail, as the Status callback
     * registered in onViewCreated, handles the outcome.
     */
    private fun takePicture(context: Context) {
        mCameraSource.takePicture()
    }

    /**
     * Loads the camera bytes or a gallery Uri as a bitmap into mPreviewResult; OcrResourceListener
     * starts the translation once Glide has decoded it, or reports the load failure. Nothing
     * happens if the preview view is null.
     */
    private fun doOcrTranslate(img: Any) {
        Glide.with(requireContext()).asBitmap().load(img)
            .listener(OcrResourceListener(this)).into((mPreviewResult ?: return))
    }

    /**
     * Stores the frame metadata before the asynchronous load so the translate call sees it, then
     * remembers the torch state and switches the torch off.
     */
    private fun onImageSaved(data: ByteArray, metadata: FrameMetadata) {
        mMetadata = metadata
        doOcrTranslate(data)
        mPreTorchState = flashLight?.isChecked == true
        mCameraSource.torch(false)
    }

    /**
     * Any camera failure shows a non-cancelable alert whose only button finishes the activity; the
     * message is always the generic camera-unavailable text.
     */
    private fun showErrorAlert(context: Context, exc: Exception) {
        val listener: DialogInterface.OnClickListener =
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    activity?.finish()
                }
            }
        AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(R.string.camera_unavailable)
            .setPositiveButton(android.R.string.ok, listener)
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Returns the view model's LiveData; OcrResourceListener observes it with OcrResultObserver,
     * bound to the view lifecycle.
     */
    internal fun translateImage(
        bitmap: Bitmap,
        sourceLanguage: String,
        targetLanguage: String
    ): LiveData<Result<Bitmap>> {
        Log.d("cjslog", "source:$sourceLanguage $targetLanguage")
        return translateViewModel.translate(bitmap, mMetadata, sourceLanguage, targetLanguage)
    }

    /**
     * Moves a translating status to the matching fail status; any other status stays, as when a
     * retranslation started from a failed result fails again.
     */
    internal fun recognitionFailure(throwable: Throwable? = null) {
        if (currentStatus == STATE_TRANSLATING_CAMERA) {
            currentStatus = STATE_RESULT_FROM_CAMERA_FAIL
        } else if (currentStatus == STATE_TRANSLATING_GALLERY) {
            currentStatus = STATE_RESULT_FROM_GALLERY_FAIL
        }
        showTranslateError(throwable)
    }

    /**
     * Maps a translating status to its success status and logs the success, while a fail status
     * turns into success directly, which covers a retranslation started from a failed result; the
     * overlay is then loaded with the new bitmap.
     */
    internal fun recognitionSuccess(newBitmap: Bitmap?) {
        if (currentStatus == STATE_TRANSLATING_GALLERY) {
            currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
            logEvent("PT__gallery_click_success")
            logEvent(
                "Trans_translate_success", hashMapOf(
                    Pair(
                        "language",
                        "${sourceLiveData.value ?: return}-${targetLiveData.value ?: return}"
                    ),
                    Pair("moduleType", "modulePic")
                )
            )
        } else if (currentStatus == STATE_TRANSLATING_CAMERA) {
            currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
            logEvent("PT__camera_click_success")
            logEvent(
                "Trans_translate_success", hashMapOf(
                    Pair(
                        "language",
                        "${sourceLiveData.value ?: return}-${targetLiveData.value ?: return}"
                    ),
                    Pair("moduleType", "modulePic")
                )
            )
        } else if (currentStatus == STATE_RESULT_FROM_GALLERY_FAIL) {
            currentStatus = STATE_RESULT_FROM_GALLERY_SUCCESS
        } else if (currentStatus == STATE_RESULT_FROM_CAMERA_FAIL) {
            currentStatus = STATE_RESULT_FROM_CAMERA_SUCCESS
        }
        // The overlay load is skipped when the fragment has no context; RecognitionImageListener
        // makes the overlay visible once loaded.
        mOverlay?.let { overlay ->
            context?.let {
                Glide.with(it).load(newBitmap)
                    .listener(RecognitionImageListener(overlay)).into(overlay)
            }
        }
    }

    internal fun showProgressBar() {
        mProgressView?.visibility = View.VISIBLE
    }

    private fun hideProgressBar() {
        mProgressView?.visibility = View.GONE
    }

    /**
     * Shows the fail toast for 2000 ms with the error message, or empty text when there is none,
     * then reports the failure with the current status and language pair.
     */
    private fun showTranslateError(throwable: Throwable? = null) {
        val snackBarMessage = when {
            throwable is FirebaseMLException -> R.string.waiting_recognition_model_download
            throwable is IOException -> R.string.network_unavailable
            else -> R.string.no_content_identified
        }
        // Without a view nothing is shown or logged.
        view ?: return
        requireView().findViewById<LinearLayout>(R.id.fail_toast)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.fail_toast_text)?.text =
            throwable?.message ?: ""
        requireView().findViewById<LinearLayout>(R.id.fail_toast)?.postDelayed(object : Runnable {
            override fun run() {
                view?.findViewById<LinearLayout>(R.id.fail_toast)?.visibility =
                    View.GONE
            }
        }, 2000)
        // A null language value returns before the failure log, after the toast and the fail
        // event.
        translationFailEvent(currentStatus, throwable)
        logEvent(
            "Trans_translate_failure", hashMapOf(
                Pair(
                    "language",
                    "${sourceLiveData.value ?: return}-${targetLiveData.value ?: return}"
                ),
                Pair("moduleType", "modulePic"),
                Pair("errorMessage", throwable?.message ?: "unknown error")
            )
        )
    }

    /**
     * The status is set before enterTranslateState and the load, so recognitionSuccess and
     * recognitionFailure map it to a gallery result.
     */
    private fun setImageFromUri(uri: Uri) {
        currentStatus = STATE_TRANSLATING_GALLERY
        enterTranslateState()
        doOcrTranslate(uri)
    }

    /**
     * Same flow and event as setImageFromGallery.
     */
    fun setImageFromShot(uri: Uri) {
        setImageFromUri(uri)
        logEvent("PT_gallery_iden_click")
    }

    fun setImageFromGallery(uri: Uri) {
        setImageFromUri(uri)
        logEvent("PT_gallery_iden_click")
    }

    /**
     * Only read by enterCameraState, so it changes what every later return to the camera does.
     */
    fun setScreenShotMode(mode: Boolean) {
        screenShotMode = mode
    }

    /**
     * Resets the debounce clock, so clicks in the first 500 ms after resuming are dropped.
     */
    override fun onResume() {
        super.onResume()
        singleClickTime = System.currentTimeMillis()
    }

    /**
     * A click is dropped when it comes within 500 ms of singleClickTime, and the drop moves
     * singleClickTime forward; accepted clicks leave it alone. E.g. resume at 0, a click at 300 is
     * dropped (clock now 300), a click at 900 passes, and a click at 1000 passes too since the
     * clock stayed at 300.
     */
    override fun onClick(v: View) {
        val currentTime = System.currentTimeMillis()
        if ((currentTime - singleClickTime) < 500) {
            singleClickTime = currentTime
            return
        }
        when (v.id) {
            R.id.btn_control -> {
                // The capture button needs a network connection in every state, including going
                // back from a result to the camera.
                if (!v.context.isNetworkConnected()) {
                    Snackbar.make(v, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                when (currentStatus) {
                    STATE_CAMERA -> {
                        currentStatus = STATE_TRANSLATING_CAMERA
                        enterTranslateState()
                        takePicture(v.context)
                        logEvent("PT_camera_click")
                    }
                    // Any result, success or fail, goes back to the camera on the next press.
                    STATE_RESULT_FROM_CAMERA_SUCCESS, STATE_RESULT_FROM_GALLERY_SUCCESS, STATE_RESULT_FROM_CAMERA_FAIL, STATE_RESULT_FROM_GALLERY_FAIL -> {
                        enterCameraState()
                        logEvent("PT_exit")
                    }
                }
            }
            // Picks an image with ACTION_PICK; the Uri comes back in onActivityResult under
            // REQUEST_CODE_SELECT_IMAGE.
            R.id.iv_select_image -> {
                try {
                    Intent(Intent.ACTION_PICK).apply {
                        type = "image/*"
                        startActivityForResult(this, REQUEST_CODE_SELECT_IMAGE)
                    }
                    logEvent("PT_gallery_click")
                } catch (e: ActivityNotFoundException) {
                    requireView().findViewById<LinearLayout>(R.id.fail_toast)?.visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.fail_toast_text)?.text =
                        this@CameraFragment.context?.getString(R.string.gallery_not_found)
                    requireView().findViewById<LinearLayout>(R.id.fail_toast)
                        ?.postDelayed(object : Runnable {
                            override fun run() {
                                view?.findViewById<LinearLayout>(R.id.fail_toast)?.visibility =
                                    View.GONE
                            }
                        }, 2000)
                }
            }
            // Passes the checkbox state, already toggled by the click, to the camera;
            // mPreTorchState is only updated at capture time.
            R.id.torch_selector -> {
                val torch = (v as? Checkable)?.isChecked
                mCameraSource.torch(torch == true)
                logEvent("PT_flash_click")
            }
            // Same rule as the back key in CameraBroadcastReceiver: a result goes back to the
            // camera, any other state closes the activity.
            R.id.iv_finish -> {
                if (currentStatus == STATE_RESULT_FROM_GALLERY_FAIL || currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS || currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS || currentStatus == STATE_RESULT_FROM_CAMERA_FAIL) {
                    enterCameraState()
                } else {
                    activity?.finish()
                }
            }
            // All three views open the same picker, anchored on the clicked view for the network
            // snackbar.
            R.id.tv_source_language, R.id.tv_target_language, R.id.language_selector -> {
                languagePicker(v.context, v)
                pickerClickedEvent(currentStatus)
            }
            R.id.iv_exchange -> {
                exchangeLanguage(v.context)
                logEvent("PT_lan_click_switch")
            }
        }
    }

    /**
     * Swapping is allowed only when the source is not "auto" and the target tag can also serve as
     * a source, e.g. en to fr is enabled when "fr" is in firebaseSourceSupportLanguages; alpha
     * then follows, 1 when enabled and 0.5 when not.
     */
    private fun exchangeState() {
        val targetLanguageTag = targetLiveData.value ?: return
        val sourceLanguageTag = sourceLiveData.value ?: return
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.apply {
            isEnabled =
                if (sourceLanguageTag == "auto") false else firebaseSourceSupportLanguages.contains(
                    targetLanguageTag
                )
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.apply {
            alpha =
                if (requireView().findViewById<AppCompatImageView>(R.id.iv_exchange)?.isEnabled == true) 1f else 0.5f
        }
    }

    /**
     * Language results only save the preference; the LiveData fields and labels are not updated
     * here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A cancelled pick carries no data, so nothing changes.
            REQUEST_CODE_SELECT_IMAGE -> {
                data?.data?.let {
                    setImageFromGallery(it)
                }
            }
            REQUEST_CODE_SELECT_SOURCE_LANGUAGE -> {
                val languageTag = data?.getStringExtra("languageTag") ?: return
                context?.saveLanguage("key_source_lang", languageTag)
            }
            REQUEST_CODE_SELECT_TARGET_LANGUAGE -> {
                val languageTag = data?.getStringExtra("languageTag") ?: return
                context?.saveLanguage(PREFER_KEY_TARGET_LANG, languageTag)
            }
        }
    }

    /**
     * Listens through the local broadcast manager for "key_event_action", which carries forwarded
     * key codes; unregisterBroadcast in onDestroyView undoes it.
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
     * Holds the fragment through a WeakReference so the registered receiver does not keep it
     * alive; once the fragment is collected, broadcasts are ignored.
     */
    private class CameraBroadcastReceiver(
        cameraFragment: CameraFragment
    ) :
        BroadcastReceiver() {
        private val weakReference: WeakReference<CameraFragment> = WeakReference(cameraFragment)
        override fun onReceive(context: Context, intent: Intent) {
            val fragment = weakReference.get() ?: return
            when (intent.action) {
                "key_event_action" -> {
                    // A broadcast without the extra is treated as a back press.
                    val event = intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_BACK)
                    when (event) {
                        KeyEvent.KEYCODE_BACK -> {
                            if (fragment.currentStatus == STATE_RESULT_FROM_GALLERY_FAIL || fragment.currentStatus == STATE_RESULT_FROM_GALLERY_SUCCESS || fragment.currentStatus == STATE_RESULT_FROM_CAMERA_SUCCESS || fragment.currentStatus == STATE_RESULT_FROM_CAMERA_FAIL) {
                                fragment.enterCameraState()
                            } else {
                                fragment.activity?.finish()
                            }
                        }
                    }
                }
            }
        }

    }

}
