/*
 * Reads session data under fixed keys through getStoredStringKey and shows a themed AlertDialog. A
 * session counts as present exactly when a JWT is stored. The alertDialog function builds the
 * dialog on the UI thread and colours it from the CheckdAuthMgr.authModel colour strings inside a
 * show listener, because the dialog's views only exist once it is shown.
 */
package com.selvabex.checkdauthmgr.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdconfig.getStoredStringKey

fun Context.userHasSession() : Boolean {
    // Any non-null stored value counts as a session, including an empty string.
    return getStoredStringKey("checkdauthjwt") != null
}

fun Context.getJWT() : String? {
    return getStoredStringKey("checkdauthjwt")
}

fun Context.getUserFirstName() : String? {
    return getStoredStringKey("checkdauthfirstname")
}

/**
 * The callback receives true for the positive button, false for the negative one and null for any
 * neutral one. With a context that is not an Activity, the cast yields null, so nothing is shown
 * and the callback never runs.
 */
fun Context.alertDialog(title: CharSequence, message: CharSequence,
                        positiveButton: String?, neutralButtons: Array<String>? = null, negativeButton: String?, cancellable: Boolean, callback: (chose: Boolean?) -> Unit)
{
    (this as? Activity)?.runOnUiThread {
        val ad = AlertDialog.Builder(this)
        ad.setTitle(title)
        ad.setMessage(message)
        ad.setCancelable(cancellable)
        positiveButton?.let {
            ad.setPositiveButton(it) { _, _ -> callback(true)}
        }
        neutralButtons?.let {
            // An AlertDialog holds a single neutral button, so each call replaces the previous one
            // and the last label wins: ["A","B"] shows only "B".
            for (neutral in it) {
                ad.setNeutralButton(neutral) { _, _ -> callback(null)}
            }
        }
        negativeButton?.let {
            ad.setNegativeButton(it) { _, _ -> callback(false)}
        }

        val adToShow = ad.create()
        // The title, message and button views are created only when the dialog is shown, so they
        // are looked up and coloured here.
        adToShow.setOnShowListener {
            // Color.parseColor throws IllegalArgumentException if the model's colour string cannot
            // be parsed.
            adToShow.window?.decorView?.background = ColorDrawable(Color.parseColor(CheckdAuthMgr.authModel.primaryColour))
            //get title
            val titleId: Int = (this as Activity).resources.getIdentifier("alertTitle", "id", "android")
            val titleTv: TextView? = adToShow.window?.findViewById<View>(titleId) as TextView?
            titleTv?.setTextColor(Color.parseColor(CheckdAuthMgr.authModel.secondaryColour))
            //get message
            val msgId: Int = this.resources.getIdentifier("message", "id", "android")
            val msgTv: TextView? = adToShow.window?.findViewById<View>(msgId) as TextView?
            msgTv?.setTextColor(Color.parseColor(CheckdAuthMgr.authModel.secondaryColour))
            //get btn colour
            adToShow.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(CheckdAuthMgr.authModel.secondaryColour))
            adToShow.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.parseColor(CheckdAuthMgr.authModel.secondaryColour))
            adToShow.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor(CheckdAuthMgr.authModel.secondaryColour))

        }

        // Showing the dialog is what fires the show listener above.
        adToShow.show()
    }
}
