/*
 * Wraps one private SharedPreferences file as typed properties with no caching, so every getter
 * reads its key again on each access and every setter writes straight back through an edit block.
 * The auth and rotate-alert keys are k-prefixed constants, while the fight-navigation values use
 * LinkMgr's key constants as their names.
 */
package com.bratalix.boxinghub.config

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class Prefs(context: Context) {
    private val kPrefsFilename = "com.bratalix.boxinghub"
    private val kPrefs: SharedPreferences = context.getSharedPreferences(kPrefsFilename, Context.MODE_PRIVATE)

    /**
     * The edit block applies asynchronously by default, and putString with null removes the key,
     * so the getter then returns null again.
     */
    var jwt: String?
        get() = kPrefs.getString(kJwt, null)
        set(value) = kPrefs.edit {
            putString(kJwt, value)
        }
    var userId: String?
        get() = kPrefs.getString(kUserId, null)
        set(value) = kPrefs.edit {
            putString(kUserId, value)
        }

    var hasSeenRotateAlert: Boolean
        get() = kPrefs.getBoolean(kSeenRotateAlert, false)
        set(value) = kPrefs.edit {
            putBoolean(kSeenRotateAlert, value)
        }

    var fightNightId: String?
        get() = kPrefs.getString(LinkMgr.kInitialFightNightIdKey, null)
        set(value) = kPrefs.edit {
            putString(LinkMgr.kInitialFightNightIdKey, value)
        }

    /**
     * Declared nullable, but the getter never yields null: a missing key reads as false, and
     * assigning null stores false.
     */
    var moveToPrediction: Boolean?
        get() = kPrefs.getBoolean(LinkMgr.kInitialMoveToPredictionKey, false)
        set(value) = kPrefs.edit {
            putBoolean(LinkMgr.kInitialMoveToPredictionKey, value ?: false)
        }

    var fightId: String?
        get() = kPrefs.getString(LinkMgr.kInitialFightIdKey, null)
        set(value) = kPrefs.edit {
            putString(LinkMgr.kInitialFightIdKey, value)
        }

    var fightTab: String?
        get() = kPrefs.getString(LinkMgr.kInitialFightTabKey, null)
        set(value) = kPrefs.edit {
            putString(LinkMgr.kInitialFightTabKey, value)
        }
}
