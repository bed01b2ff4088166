package com.selvabex.checkdconfig

import android.content.Context
import android.graphics.Paint
import android.net.Uri
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.util.Patterns
import android.widget.ImageView
import android.widget.TextView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CheckdConfig {

    const val kPrefsKey = "checkdprefs"

    //Email validation - just returns false if NULL
    fun isEmailValid(emailAddress: String?): Boolean {
        // Null or empty returns false before the matcher runs, so the matcher only ever sees a
        // non-null value.
        return !TextUtils.isEmpty(emailAddress) && Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()
    }
    //Password validation - current just returns true if >= 8
    fun isPasswordValid(password: String?): Boolean {
        // Length counts UTF-16 chars, so "abcdefgh" passes and "abcdefg" fails.
        return password != null && !TextUtils.isEmpty(password) && password.length >= 8
    }

    //Download an image from a url
    //and insert it into the target ImageView
    fun downloadImg(url: String, target: ImageView) {
        Picasso.get().load(url).into(target)
    }

    //Loads the Bookie logo into the ImageView passed in
    private const val g_bookie_logo_url = "https://assets.sportsapp.example/bookies/square_small/%s.png"
    fun getBookieLogo(bookieId: String, target: ImageView) {
        // bookieId fills the %s slot, so id 42 loads 42.png from the logo folder.
        Picasso.get().load(String.format(g_bookie_logo_url, bookieId)).into(target)
    }

    //Get the title for an accumulator with a specific number of selections
    //No picks is the no-selections text
    //1 pick is "Single"
    //2 picks is "Double"
    //3 picks is "Treble"
    //> 3 picks is "x-Fold"
    fun getTitleForAcca(context: Context, count: Int): String {
        // Negative counts fall through to the fold format, as does any count above 3, e.g. 5
        // becomes the format filled with 5.
        return when (count) {
            0 -> {
                context.getString(R.string.checkdconfig_noselections)
            }
            1 -> {
                context.getString(R.string.checkdconfig_single)
            }
            2 -> {
                context.getString(R.string.checkdconfig_double)
            }
            3 -> {
                context.getString(R.string.checkdconfig_treble)
            }
            else -> {
                String.format(Locale.getDefault(), context.getString(R.string.checkdconfig_fold_format), count)
            }
        }
    }

    //Takes a spannablestring and links the first occurrence
    //of each key to its value, a URL passed as string
    fun SpannableString.formatLinks(links: Map<String, String>, spanType: Int) : SpannableString {
        for (entry in links.entries.iterator()) {
            val key = entry.key
            val value = entry.value
            // Matching is case-sensitive and only the first occurrence is linked. Key "World" in
            // "Hello World" spans 6 to 11, end exclusive.
            val start = this.indexOf(key, 0)
            // Key not present in the text: nothing to link
            if (start < 0) continue
            val end = start + key.length
            this.setSpan(URLSpan(value), start, end, spanType)
        }
        return this
    }

    //Get the incoming date
    //Parses a UTC timestamp such as 2020-01-31T12:00:00.000Z
    @Throws(ParseException::class)
    fun getIncomingDate(dteStr: String) : Date? {
        // The Z is a literal and exactly three millisecond digits are expected. Parsing reads from
        // the start, so trailing text is ignored, and a mismatch throws ParseException.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        // The literal Z carries no zone, so without this the time would be read as device local
        // time.
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        return sdf.parse(dteStr)
    }

    //Strikethrough text
    fun setTextStruckthrough(title: TextView) {
        // OR and AND-with-inverse change only the strike-through bit and keep every other paint
        // flag.
        title.paintFlags = (title.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)
    }
    //Remove strikethrough text
    fun removeTextStruckthrough(title: TextView) {
        title.paintFlags = (title.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv())
    }

    //Opens an url
    fun openChromeTab(context: Context, url: String) {
        val builder = CustomTabsIntent.Builder().apply {
            setToolbarColor(ContextCompat.getColor(context, R.color.cc_tertiary))
            setStartAnimations(context, R.anim.slidein_fromright, R.anim.slideout_toleft)
            setExitAnimations(context, R.anim.slidein_fromleft, R.anim.slideout_toright)
        }
        val customTabsIntent: CustomTabsIntent = builder.build()
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }
}
