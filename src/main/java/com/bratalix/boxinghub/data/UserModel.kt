/*
 * Holds a user's first name, last name and email, each possibly null.
 */
package com.bratalix.boxinghub.data

data class UserModel(
    val firstname: String?,
    val lastname: String?,
    val email: String?
)
