/*
 * Copies the wheel item at the selected position into the shared holder that
 * LanguagePickerClickListener reads on submit; the data argument is not used.
 */
package com.cylerex.translate.activity

import com.cylerex.translate.base.utils.CustomLocale
import com.cylerex.translate.base.view.wheel.WheelView
import kotlin.jvm.internal.Ref

internal class TargetLocaleSelectedListener(private val targetLocale: Ref.ObjectRef<CustomLocale>) : WheelView.OnItemSelectedListener<CustomLocale> {
    override fun onItemSelected(wheelView: WheelView<CustomLocale>, data: CustomLocale, position: Int) {
        targetLocale.element = wheelView.getItemData(position)
    }
}
