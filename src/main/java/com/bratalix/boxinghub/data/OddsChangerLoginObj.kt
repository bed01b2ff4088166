/*
 * Carries a login token; platform defaults to "Android" unless given explicitly.
 */
package com.bratalix.boxinghub.data

data class OddsChangerLoginObj (
    val token: String?,
    val platform: String = "Android"
)
