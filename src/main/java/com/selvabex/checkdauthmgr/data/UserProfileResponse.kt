/*
 * Wraps a UserProfile with the reply's code and message; all three are nullable.
 */
package com.selvabex.checkdauthmgr.data

data class UserProfileResponse(
    val code: Int?,
    val message: String?,
    val profile: UserProfile?
)
