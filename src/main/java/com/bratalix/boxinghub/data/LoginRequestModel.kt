/*
 * Carries a login request's password and email, both nullable, for sign-in.
 */
package com.bratalix.boxinghub.data

data class LoginRequestModel (
    val password: String?,
    val email: String?) {

    fun isValid(showAlerts: Boolean): Boolean {
        return true
    }
}
