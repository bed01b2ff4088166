package com.bratalix.boxinghub.config

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Wraps one private SharedPreferences file. Each property has its own key, and every setter writes
 * through core-ktx edit, which applies the change asynchronously.
 */
class Prefs(context: Context) {
    private val kPrefsFilename = "com.bratalix.boxinghub"
    private val kPrefs: SharedPreferences = context.getSharedPreferences(kPrefsFilename, Context.MODE_PRIVATE)

    /**
     * Assigning null passes null to putString, which removes the key, so later reads return null.
     */
    var jwt: String?
        get() = kPrefs.getString("boxingscorecardjwt", null)
        set(value) = kPrefs.edit {
            putString("boxingscorecardjwt", value)
        }
    var userId: String?
        get() = kPrefs.getString("boxingscorecarduserid", null)
        set(value) = kPrefs.edit {
            putString("boxingscorecarduserid", value)
        }

    var hasSeenRotateAlert: Boolean
        get() = kPrefs.getBoolean("seenrotatealert", false)
        set(value) = kPrefs.edit {
            putBoolean("seenrotatealert", value)
        }

    var fightNightId: String?
        get() = kPrefs.getString("initialfightnightid", null)
        set(value) = kPrefs.edit {
            putString("initialfightnightid", value)
        }

    /**
     * Declared nullable, but the getter never returns null: a missing key reads as false, and
     * assigning null stores false.
     */
    var moveToPrediction: Boolean?
        get() = kPrefs.getBoolean("initialmovetoprediction", false)
        set(value) = kPrefs.edit {
            putBoolean("initialmovetoprediction", value ?: false)
        }

    var fightId: String?
        get() = kPrefs.getString("initialfightid", null)
        set(value) = kPrefs.edit {
            putString("initialfightid", value)
        }

    var fightTab: String?
        get() = kPrefs.getString("initialfighttab", null)
        set(value) = kPrefs.edit {
            putString("initialfighttab", value)
        }
}
