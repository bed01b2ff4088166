/*
 * Unit checks for CheckdConfig's standalone helpers under Robolectric. They cover email and
 * password validation, accumulator titles, turning phrases into links, parsing UTC timestamps,
 * toggling strike-through and opening a custom tab. Each test calls the helpers directly with
 * hand-built inputs and Android objects, without the backend.
 */
package com.selvabex.checkdconfig

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import com.selvabex.checkdconfig.CheckdConfig.formatLinks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.ParseException
import java.util.TimeZone

/** CheckdConfig's public helpers. */
@RunWith(RobolectricTestRunner::class)
class CheckdConfigTest {

    @Test
    fun emailAndPasswordChecks() {
        assertTrue(CheckdConfig.isEmailValid("ann.lee@example.com"))
        // The input itself is the assertion message, so a failure names the case. Null and empty
        // input are rejected like malformed addresses.
        listOf(null, "", "ann.lee", "ann@", "ann lee@example.com").forEach { assertFalse(it, CheckdConfig.isEmailValid(it)) }
        assertTrue(CheckdConfig.isPasswordValid("abcdefgh"))
        // Seven characters fail and eight pass, so the minimum length is 8. Null and empty input
        // also fail.
        listOf(null, "", "abcdefg").forEach { assertFalse(it, CheckdConfig.isPasswordValid(it)) }
    }

    @Test
    fun accaTitlesAndLinksInText() {
        val c = Robolectric.buildActivity(Activity::class.java).get()
        // Counts 0 to 3 have fixed names, and 5 is shown as the number followed by -Fold.
        assertEquals(listOf("No selections", "Single", "Double", "Treble", "5-Fold"),
            listOf(0, 1, 2, 3, 5).map { CheckdConfig.getTitleForAcca(c, it) })

        val text = with(CheckdConfig) {
            // formatLinks is an extension declared inside the CheckdConfig object, so it is called
            // within with(CheckdConfig).
            SpannableString("Read our Terms and our Privacy Policy").formatLinks(
                mapOf("Terms" to "https://t.example", "Privacy Policy" to "https://p.example", "Cookies" to "https://c.example"),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val spans = text.getSpans(0, text.length, URLSpan::class.java)
            .map { "${text.getSpanStart(it)}-${text.getSpanEnd(it)} ${it.url}" }.sorted()
        // In the sample text the first phrase covers offsets 9 to 14 and the second covers 23 to
        // 37. The third phrase is not in the text, so it gets no span. The list is sorted as
        // strings, so "23" comes before "9".
        assertEquals(listOf("23-37 https://p.example", "9-14 https://t.example"), spans)
    }

    @Test
    fun utcDatesAndStrikeThrough() {
        val zone = TimeZone.getDefault()
        try {
            // With a non-UTC default zone, the trailing Z must still give the UTC instant. The
            // finally block restores the zone for other tests.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            assertEquals(1580472000000L, CheckdConfig.getIncomingDate("2020-01-31T12:00:00.000Z")!!.time)
        } finally {
            TimeZone.setDefault(zone)
        }
        // Another format throws ParseException instead of returning null.
        try { CheckdConfig.getIncomingDate("31/01/2020"); throw AssertionError("parsed") } catch (expected: ParseException) { }

        val label = TextView(Robolectric.buildActivity(Activity::class.java).get())
        label.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        CheckdConfig.setTextStruckthrough(label)
        // Strike-through is OR-ed into the paint flags and later masked out, leaving flags such as
        // underline untouched.
        assertEquals(Paint.UNDERLINE_TEXT_FLAG or Paint.STRIKE_THRU_TEXT_FLAG, label.paintFlags)
        CheckdConfig.removeTextStruckthrough(label)
        assertEquals(Paint.UNDERLINE_TEXT_FLAG, label.paintFlags)
    }

    @Test
    fun customTabOpensTheLink() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        CheckdConfig.openChromeTab(a, "https://content.example/offer")
        val tab = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://content.example/offer", tab.dataString)
        // The session extra marks this as a Custom Tabs intent rather than a plain view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    }
}
