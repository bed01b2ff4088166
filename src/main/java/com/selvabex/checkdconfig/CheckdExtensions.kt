/*
 * Extension helpers for the config screens: a connectivity check that warns with a toast when
 * offline, toast and one-button alert helpers, string and boolean storage, view inflation,
 * child-fragment navigation, a random pick from an Int range and a version label. Every stored-key
 * helper opens the same private preferences file named by CheckdConfig.kPrefsKey, so all callers
 * share one key space.
 */
package com.selvabex.checkdconfig

import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import java.util.Locale
import java.util.Random

fun Context.hasNetworkConnection() : Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null activeNetworkInfo or a network that is not connected falls through to the toast and
    // false.
    connectivityManager.activeNetworkInfo?.let {
        if (it.isConnected) {
            return true
        }
    }
    Toast.makeText(this, getString(R.string.checkdconfig_nonetwork), Toast.LENGTH_LONG).show()
    return false
}

fun Context.showToast(message: CharSequence) {
    // Contexts that are not activities show nothing; runOnUiThread lets background threads call
    // this.
    if (this is Activity) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }
}

fun Context.showSimpleAlert(title: String, message: String, handler: () -> Unit) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    builder.setMessage(message)
    // The handler runs only when OK is pressed, not when the dialog is cancelled some other way.
    builder.setNeutralButton(android.R.string.ok) { _, _ -> handler() }
    builder.show()
}

fun Context.setStoredStringKey(key: String?, value: String?) {
    val sharedPrefs = getSharedPreferences(CheckdConfig.kPrefsKey, MODE_PRIVATE)
    val editor = sharedPrefs.edit()
    editor.putString(key, value)
    // apply writes to disk in the background, but a read right after already sees the new value.
    editor.apply()
}

fun Context.getStoredStringKey(key: String): String? {
    val sharedPrefs = getSharedPreferences(CheckdConfig.kPrefsKey, MODE_PRIVATE)
    return sharedPrefs.getString(key, null)
}

fun Context.removeStoredKey(key: String) {
    val sharedPrefs = getSharedPreferences(CheckdConfig.kPrefsKey, MODE_PRIVATE)
    val editor = sharedPrefs.edit()
    editor.remove(key)
    editor.apply()
}

fun Context.setStoredBoolKey(key: String, value: Boolean) {
    val sharedPrefs = getSharedPreferences(CheckdConfig.kPrefsKey, MODE_PRIVATE)
    val editor = sharedPrefs.edit()
    editor.putBoolean(key, value)
    editor.apply()
}

fun Context.getStoredBoolKey(key: String): Boolean {
    val sharedPrefs = getSharedPreferences(CheckdConfig.kPrefsKey, MODE_PRIVATE)
    // A key that was never stored reads as false.
    return sharedPrefs.getBoolean(key, false)
}

val Int.dp : Int
    get() {
        val displayMetrics = Resources.getSystem().displayMetrics
        // Divides by the system density and truncates, so 300 at density 3.0 gives 100.
        return (this / displayMetrics.density).toInt()
    }

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

fun TextView.colour(context: Context, colour : Int) {
    setTextColor(context.resources.getColor(colour))
}

fun Fragment.pushFragment(fragment: Fragment, target: Int, key : String) {
    // The back stack entry is named by key, so popping it plays the reverse slide;
    // commitAllowingStateLoss still commits after state is saved, but the change can be lost on
    // restore.
    this.childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slidein_fromright, R.anim.slideout_toleft,
                    R.anim.slidein_fromleft, R.anim.slideout_toright)
            .replace(target, fragment, key)
            .addToBackStack(key)
            .commitAllowingStateLoss()
}

// Random value within the range, both ends included
fun ClosedRange<Int>.random(): Int {
    // For 3..5, nextInt(3) yields 0 to 2, plus 3 gives 3 to 5; an empty range makes nextInt throw
    // IllegalArgumentException.
    return Random().nextInt((endInclusive + 1) - start) +  start
}

fun Context.getAppVersion(): String {
    var appVersion = ""
    try {
        val info = packageManager.getPackageInfo(this.packageName, 0)
        // Produces text such as "1.2 (14)" followed by a fixed suffix.
        appVersion = String.format(Locale.getDefault(), "%s (%d)", info.versionName, info.versionCode) + " © Acme Apps"
    } catch (error: PackageManager.NameNotFoundException) {
        error.printStackTrace()
    }
    // Stays empty if the package lookup failed.
    return appVersion
}
