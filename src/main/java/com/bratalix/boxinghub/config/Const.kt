/*
 * Shared constants and helpers: preference key names, a -1 invalid marker, name and password
 * length bounds, the round for a rotate tip, a UTC timestamp format and a fragment-replacing
 * extension.
 */
package com.bratalix.boxinghub.config

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

const val kUserId = "boxingscorecarduserid"
const val kJwt = "boxingscorecardjwt"
const val kSeenRotateAlert = "seenrotatealert"
const val kInvalid = -1

const val kNameMin = 1
const val kNameMax = 40

const val kPasswordMin = 5
const val kPasswordMax = 30

const val kRotateTipRound = 6

/**
 * Each access builds a new instance, so callers never share one SimpleDateFormat; the 'Z' in the
 * pattern is a literal, so the UTC zone is set explicitly.
 */
val inSdf: SimpleDateFormat
    get() {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf
    }

fun AppCompatActivity.setFragment(fragment: Fragment, target: Int, key: String) {
    // commitAllowingStateLoss lets the replace run even after the activity's state is saved, at
    // the cost that the change can be lost if that state is restored.
    supportFragmentManager
        .beginTransaction()
        .replace(target, fragment, key)
        .commitAllowingStateLoss()
}
