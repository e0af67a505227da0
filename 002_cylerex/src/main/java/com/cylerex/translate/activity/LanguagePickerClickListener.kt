/*
 * Applies the two languages chosen in the picker sheet: it saves both tags, pushes them into the
 * fragment's LiveData fields and closes the sheet. When the fragment is showing a result, it also
 * asks the view model to translate again with the new pair and passes the outcome to
 * LanguagePickerResultObserver. The Ref holders are filled by the wheel listeners, so only their
 * last value at click time counts.
 */
package com.cylerex.translate.activity

import android.content.Context
import android.view.View
import androidx.core.graphics.drawable.toBitmap
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.photo.translation.R
import com.cylerex.translate.base.utils.CustomLocale
import com.cylerex.translate.base.utils.changeLanguageEvent
import com.cylerex.translate.base.utils.isNetworkConnected
import com.cylerex.translate.base.utils.saveLanguage
import kotlin.jvm.internal.Ref

internal class LanguagePickerClickListener(
    private val fragment: CameraFragment,
    private val context: Context,
    private val sourceLocale: Ref.ObjectRef<CustomLocale>,
    private val targetLocale: Ref.ObjectRef<CustomLocale>,
    private val bottomSheetDialog: BottomSheetDialog,
    private val anchorView: View
) : View.OnClickListener {
    /**
     * The source is written before the target, in the preferences and in the LiveData fields, so
     * the target observer in CameraFragment calls exchangeState with both new values.
     */
    override fun onClick(v: View) {
        context.saveLanguage(
            "key_source_lang",
            sourceLocale.element!!.languageTag
        )
        context.saveLanguage(
            "key_target_lang",
            targetLocale.element!!.languageTag
        )
        fragment.sourceLiveData.value = sourceLocale.element!!.languageTag
        fragment.targetLiveData.value = targetLocale.element!!.languageTag
        if (bottomSheetDialog.isShowing) {
            bottomSheetDialog.dismiss()
        }
        // Re-translate the shown image with the newly chosen languages
        if (fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS
            || fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS
            || fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_CAMERA_FAIL
            || fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY_FAIL) {
            // Without a network the new pair stays saved, but no retranslation starts, the status
            // stays, and the return leaves onClick so the change event is not logged.
            if (!context.isNetworkConnected()) {
                Snackbar.make(anchorView, R.string.network_unavailable, Snackbar.LENGTH_SHORT)
                    .show()
                return
            }
            // The preview drawable only gates this step: with none, nothing is retranslated, and
            // changeLanguage receives just the two tags, not the bitmap.
            fragment.mPreviewResult?.drawable?.toBitmap()?.let {
                fragment.showProgressBar()
                fragment.enterTranslateState()
                // Only the successful results are remapped; the failed ones keep their status.
                if (fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_CAMERA_SUCCESS) {
                    fragment.currentStatus = CameraFragment.STATE_TRANSLATING_CAMERA
                } else if (fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS) {
                    fragment.currentStatus = CameraFragment.STATE_TRANSLATING_GALLERY
                }
                val source = fragment.sourceLiveData.value ?: return@let
                val target = fragment.targetLiveData.value ?: return@let
                // The observer is bound to the view lifecycle and calls recognitionSuccess or
                // recognitionFailure, then enterResultState.
                fragment.translateViewModel
                    .changeLanguage(source, target)
                    .observe(fragment.viewLifecycleOwner, LanguagePickerResultObserver(fragment))
            }
        }
        // The change event is logged in any screen state, as long as both tags are set.
        fragment.sourceLiveData.value?.let { s ->
            fragment.targetLiveData.value?.let { t ->
                changeLanguageEvent(s, t)
            }
        }
    }
}
