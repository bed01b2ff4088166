/*
 * Holds sign-up input and validates it in a fixed order: first name, last name, email, password,
 * then password match. The first failed check returns false and skips the rest.
 */
package com.bratalix.boxinghub.data

import android.content.Context
import android.widget.Toast
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.config.validEmailAddress
import com.bratalix.boxinghub.config.validFirstname
import com.bratalix.boxinghub.config.validLastname
import com.bratalix.boxinghub.config.validPassword

data class RegistrationRequestModel(
    val email: String?,
    val password: String?,
    val confirmPassword: String?,
    val firstname: String?,
    val lastname: String?
) {
    /**
     * Null fields reach each validator as empty strings, and showAlerts is passed on to each one.
     */
    fun isValid(showAlerts: Boolean, context: Context): Boolean {

        if(!validFirstname(this.firstname ?: "", showAlerts, context)) {
            return false
        }
        if(!validLastname(this.lastname ?: "", showAlerts, context)) {
            return false
        }
        if(!validEmailAddress(this.email ?: "", showAlerts, context)) {
            return false
        }

        if(!validPassword(this.password ?: "", showAlerts, context)) {
            return false
        }

        // A null confirmation against a non-null password counts as a mismatch, while two nulls
        // compare equal.
        if(this.password != this.confirmPassword) {
            if(showAlerts) {
                // An Error from showing the toast is printed and swallowed, so the method still
                // returns false.
                try {
                    Toast.makeText(
                        context,
                        context.getString(R.string.passwordmatcherror_msg),
                        Toast.LENGTH_LONG
                    ).show()
                }catch (e:Error) {
                    e.printStackTrace()
                }
            }

            return false
        }

        return true
    }
}
