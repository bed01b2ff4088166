/*
 * Launches the auth screen the way the app does: CheckdAuthMgr starts it from a host activity, and
 * that captured intent is replayed to build the screen. Short helpers then find, type into and
 * click views of the top fragment. Clicks and dialog presses idle the main looper so that posted
 * work runs before the next step. The toast and dialog helpers poll with TestSupport.waitFor for
 * answers that arrive off the main thread. Accounts and profiles are created and read directly
 * over the stub backend's HTTP API.
 */
package com.selvabex.checkdauthmgr

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.bratalix.boxinghub.TestSupport
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdconfig.getStoredStringKey
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

// Shared by the auth tests: opens the auth screen as the app does and drives its views.
// Accounts get PW: the module asks for 8+ characters.
internal const val PW = "secret12"

internal fun open(): cam_AuthActivity = start().get()

/** Opens the auth screen as open() does and returns its controller, to rebuild it as a rotation does. */
internal fun start(): ActivityController<cam_AuthActivity> {
    // The host only captures the intent that authOperation starts. The auth activity is built from
    // that intent, so it carries whatever extras the app adds.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    CheckdAuthMgr.authOperation(host)
    return Robolectric.buildActivity(cam_AuthActivity::class.java, shadowOf(host).nextStartedActivity).setup()
}

/**
 * Returns the fragment currently in the container. The !! fails the test if none is shown.
 */
internal fun top(a: cam_AuthActivity) = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
/**
 * Searches the top fragment's views first, then the whole activity for views outside it, such as
 * the title bar.
 */
internal fun <T : View> view(a: cam_AuthActivity, id: Int): T = top(a).requireView().findViewById(id) ?: a.findViewById(id)
internal fun title(a: cam_AuthActivity) = a.findViewById<TextView>(R.id.title_text_view).text.toString()
internal fun type(a: cam_AuthActivity, id: Int, text: String) = view<EditText>(a, id).setText(text)
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()
/**
 * Idling after the click runs the tasks the click posted to the main looper before the caller
 * checks anything.
 */
internal fun click(a: cam_AuthActivity, id: Int) { view<View>(a, id).performClick(); idle() }
internal fun jwt(c: Context) = c.getStoredStringKey("checkdauthjwt")

/** Runs act and returns the next toast's text. */
internal fun toastAfter(act: () -> Unit): String {
    // The reset clears earlier toasts so an older toast is never returned as the answer to act.
    ShadowToast.reset(); act()
    TestSupport.waitFor { ShadowToast.getLatestToast() != null }
    return ShadowToast.getTextOfLatestToast()
}

internal fun dialog(title: String): AlertDialog {
    // Matching on the title and on isShowing skips the loader dialog and earlier dialogs.
    // lastOrNull takes the newest match.
    fun find() = ShadowDialog.getShownDialogs().lastOrNull { it is AlertDialog && it.isShowing && shadowOf(it).title == title }
    TestSupport.waitFor { find() != null }
    return find() as AlertDialog
}

internal fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }

/** Chooses 6 May 1985 in the date-of-birth picker. */
internal fun pickDob(a: cam_AuthActivity) {
    click(a, R.id.date_picker_button)
    val d = ShadowDialog.getLatestDialog() as DatePickerDialog
    // DatePicker months are zero-based, so 4 selects the fifth month.
    d.updateDate(1985, 4, 6)
    press(d, DialogInterface.BUTTON_POSITIVE)
}

internal fun account(prefix: String): String {
    val email = "$prefix${System.nanoTime()}@example.com"
    // Every account gets PW and fixed profile fields. appcontact is true while facontact and
    // tpcontact are false, which the profile tests read back as the switch states.
    TestSupport.call("POST", TestSupport.kAuthUrl + "register", JSONObject().put("firstname", "Sam").put("lastname", "User")
        .put("email", email).put("password", PW).put("dob", "1990-01-01")
        .put("optins", JSONObject().put("appcontact", true).put("facontact", false).put("tpcontact", false)))
    return email
}

/**
 * Sends the token as given. A null token fetches without a session.
 */
internal fun profile(token: String?) = TestSupport.call("GET", TestSupport.kAuthUrl + "user", null, token).getJSONObject("profile")
internal fun login(email: String, password: String) =
    TestSupport.call("POST", TestSupport.kAuthUrl + "login", JSONObject().put("email", email).put("password", password)).getInt("code")
