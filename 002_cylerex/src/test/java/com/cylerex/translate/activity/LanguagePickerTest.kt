/*
 * Checks the camera screen's language picker: which languages each wheel offers, how a choice is
 * saved to the camera preferences and shown on the labels, when the exchange button is enabled,
 * and that a shown gallery result is translated again after the pair changes. The single test
 * chains several picks on one fragment, so each step starts from the pair the previous step saved.
 * The pick helper drives the bottom sheet as a user would, and until polls the main looper while
 * OCR and translation run on other threads. Google OCR is switched off midway, and tearDown turns
 * it back on.
 */
package com.cylerex.translate.activity

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cylerex.TranslationController
import com.cylerex.stubs.server.StubServer
import com.cylerex.translate.activity.CameraScreenSupport.app
import com.cylerex.translate.activity.CameraScreenSupport.device
import com.cylerex.translate.activity.CameraScreenSupport.fragment
import com.cylerex.translate.activity.CameraScreenSupport.launch
import com.cylerex.translate.activity.CameraScreenSupport.pass
import com.cylerex.translate.activity.CameraScreenSupport.photoFile
import com.cylerex.translate.activity.CameraScreenSupport.startFromHost
import com.cylerex.translate.activity.CameraScreenSupport.until
import com.cylerex.translate.activity.CameraScreenSupport.words
import com.cylerex.translate.base.utils.CustomLocale
import com.cylerex.translate.base.view.wheel.WheelView
import com.cylerex.translate.ocr.OcrTestSupport
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.photo.translation.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** The picker ("auto" + OCR sources, targets), its saved choice, the exchange rule, re-translation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LanguagePickerTest {
    /**
     * Started per test; the re-translation step at the end needs it to answer OCR and translation.
     */
    private lateinit var server: StubServer
    /**
     * Read on every access from the same preferences file device seeds, so assertions see what the
     * picker committed.
     */
    private val prefs get() = app.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        server = CameraScreenSupport.startServer()
        // auto as the saved source is why the exchange button starts disabled.
        device(source = "auto", target = "fr")
    }

    @After
    fun tearDown() {
        // The test switches Google OCR off midway; turning it back on here keeps later tests on
        // the default even when an assertion fails first.
        TranslationController.googleOcrEnable(true)
        OcrTestSupport.stopServer(server)
    }

    /** Opens the picker, turns both wheels to [source] and [target] and presses done. */
    private fun pick(root: View, source: String, target: String): Pair<List<CustomLocale>, List<CustomLocale>> {
        // The label click needs the click filter's delay first; pass(0) then runs what the click
        // posted so the dialog is showing.
        pass(); root.findViewById<View>(R.id.tv_source_language).performClick()
        pass(0)
        // The latest shown dialog is taken as the picker; while it is open the on-screen language
        // selector is hidden.
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(dialog.isShowing)
        assertEquals(View.INVISIBLE, root.findViewById<View>(R.id.language_selector).visibility)
        val sources = dialog.findViewById<WheelView<CustomLocale>>(R.id.np_source_picker)!!
        val targets = dialog.findViewById<WheelView<CustomLocale>>(R.id.np_target_picker)!!
        // The wheels' lists are returned so the caller can check which languages were offered.
        val lists = sources.data to targets.data
        // indexOfFirst gives -1 for a tag the wheel lacks, so callers must pass tags the wheel
        // offers.
        sources.selectedItemPosition = sources.data.indexOfFirst { it.languageTag == source }
        targets.selectedItemPosition = targets.data.indexOfFirst { it.languageTag == target }
        // The pass after done lets the dismissal and the label updates run before the checks.
        dialog.findViewById<View>(R.id.submit_language)!!.performClick()
        pass()
        assertFalse(dialog.isShowing)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.language_selector).visibility)
        return lists
    }

    @Test
    fun pickerExchangeAndRetranslation() {
        val fragment = fragment(launch(CameraActivity::class.java, startFromHost()).get())!!
        val root = fragment.requireView()
        val sourceLabel = root.findViewById<TextView>(R.id.tv_source_language)
        val targetLabel = root.findViewById<TextView>(R.id.tv_target_language)
        val exchange = root.findViewById<View>(R.id.iv_exchange)
        assertEquals(app.getString(R.string.auto), sourceLabel.text.toString())
        assertEquals(Locale.FRENCH.displayLanguage, targetLabel.text.toString())
        assertFalse(exchange.isEnabled) // "auto" cannot be a target

        // "auto" heads the source wheel, the device language comes next; the picker's wheels start on the saved pair
        val (sources, targets) = pick(root, "en", "zh")
        // This first pick opens on the saved pair auto and fr; its source list begins with auto
        // under the localized label, then the device's own language.
        assertEquals(CustomLocale("auto", app.getString(R.string.auto)), sources[0])
        assertEquals(Locale.getDefault().language, sources[1].languageTag)
        // with Google OCR on (the default) its languages join the Firebase sources
        assertTrue(targets.any { it.languageTag == "zh" } && sources.any { it.languageTag == "zh" })
        // The picker commits its choice under the same keys device seeded.
        assertEquals("en", prefs.getString("key_source_lang", null))
        assertEquals("zh", prefs.getString("key_target_lang", null))
        assertEquals(Locale.ENGLISH.displayLanguage, sourceLabel.text.toString())
        assertEquals(Locale.CHINESE.displayLanguage, targetLabel.text.toString())
        assertFalse(exchange.isEnabled) // Chinese is no Firebase OCR source, so it cannot become the source

        // With Google OCR off only the Firebase sources remain, so zh leaves the source wheel and
        // the en to de pair becomes exchangeable.
        TranslationController.googleOcrEnable(false)
        assertTrue(pick(root, "en", "de").first.none { it.languageTag == "zh" })
        assertTrue(exchange.isEnabled)
        // Another pass satisfies the click filter after the picker's clicks; exchange swaps both
        // live data values and writes the swapped pair back to the preferences.
        pass(); exchange.performClick()
        assertEquals("de", fragment.sourceLiveData.value)
        assertEquals("en", fragment.targetLiveData.value)
        assertEquals("de", prefs.getString("key_source_lang", null))
        assertEquals("en", prefs.getString("key_target_lang", null))

        // a shown result is translated again with the new pair
        pick(root, "en", "fr")
        // Called directly instead of through a pick result, with the pair just set to en and fr.
        fragment.setImageFromGallery(Uri.fromFile(photoFile("Hello world")))
        val overlay = root.findViewById<ImageView>(R.id.overlay)
        // The drawable must be a BitmapDrawable because words casts it; its reference is kept to
        // detect the redrawn result.
        until { fragment.currentStatus == CameraFragment.STATE_RESULT_FROM_GALLERY_SUCCESS && overlay.drawable is BitmapDrawable }
        val first = overlay.drawable
        assertTrue(words(overlay).containsAll(listOf("bonjour", "monde")))
        // Changing only the target to es must redraw the overlay without a new image; the loop
        // waits for a different drawable object, since the old one still holds the French result.
        pick(root, "en", "es")
        until { overlay.drawable !== first && overlay.drawable is BitmapDrawable }
        val again = words(overlay)
        assertTrue(again.toString(), again.containsAll(listOf("hola", "mundo")))
    }
}
