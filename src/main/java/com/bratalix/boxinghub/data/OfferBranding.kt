/*
 * Groups a button, a logo string and three nullable integer lists for a bookmaker's branding.
 */
package com.bratalix.boxinghub.data

data class OfferBranding (
    val button: OfferButton?,
    val logo: String?,
    val primary: ArrayList<Int>?,
    val secondary: ArrayList<Int>?,
    val text: ArrayList<Int>?
)
