/*
 * Pairs two nullable integer lists; OfferBranding holds this as its button.
 */
package com.bratalix.boxinghub.data

data class OfferButton (
    val primary: ArrayList<Int>?,
    val text: ArrayList<Int>?
)
