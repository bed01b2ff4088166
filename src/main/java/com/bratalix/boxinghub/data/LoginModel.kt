/*
 * Holds a nullable device identifier plus a platform string defaulting to "Android".
 */
package com.bratalix.boxinghub.data

data class LoginModel (
    val deviceid: String?,
    val platform: String = "Android"
)
