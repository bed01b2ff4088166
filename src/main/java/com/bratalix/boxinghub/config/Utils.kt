/*
 * Provides stateless form validators and a snackbar helper. Each validator computes a Boolean
 * result. It shows a long toast with a matching string resource only when showAlert is true and
 * the check fails. It returns the result either way, so callers can chain checks or validate
 * silently.
 */
package com.bratalix.boxinghub.config

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.widget.Toast
import com.bratalix.boxinghub.R
import com.google.android.material.snackbar.Snackbar

fun validFirstname(firstname: String, showAlert: Boolean, context: Context): Boolean {
    // Both bounds are inclusive, so a name of exactly kNameMin or kNameMax characters passes.
    val valid: Boolean = (kNameMin <= firstname.length) && (kNameMax >= firstname.length)
    // The catch clause covers only Error, so an Exception thrown while showing the toast still
    // propagates.
    if (showAlert && !valid) try {
        Toast.makeText(context, context.getString(R.string.firstnameinvalid_msg), Toast.LENGTH_LONG).show()
    } catch (e: Error) { e.printStackTrace() }
    return valid
}
fun validLastname(lastname: String, showAlert: Boolean, context: Context): Boolean {
    val valid: Boolean = (kNameMin <= lastname.length) && (kNameMax >= lastname.length)
    if (showAlert && !valid) try {
        Toast.makeText(context, context.getString(R.string.lastnameinvalid_msg), Toast.LENGTH_LONG).show()
    } catch (e: Error) { e.printStackTrace() }
    return valid
}
fun validEmailAddress(email: String, showAlert: Boolean, context: Context): Boolean {
    // The matcher must match the whole string against Android's email pattern, so an address with
    // surrounding spaces fails.
    val valid: Boolean = !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    if (showAlert && !valid) try {
        Toast.makeText(context, context.getString(R.string.emailinvalid_msg), Toast.LENGTH_LONG).show()
    } catch (e: Error) { e.printStackTrace() }
    return valid
}
fun validPassword(password: String, showAlert: Boolean, context: Context): Boolean {
    val valid: Boolean = (kPasswordMin <= password.length) && (kPasswordMax >= password.length)
    if (showAlert && !valid) try {
        Toast.makeText(context, context.getString(R.string.passwordinvalid_msg), Toast.LENGTH_LONG).show()
    } catch (e: Error) { e.printStackTrace() }
    return valid
}

fun showSnackbar(view: View, message: String, actionTitle: String, listener: View.OnClickListener) {
    Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(actionTitle, listener).show()
}
