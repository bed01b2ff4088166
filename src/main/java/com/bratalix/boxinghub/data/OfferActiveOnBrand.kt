/*
 * Holds six nullable Boolean flags, so an absent flag stays distinct from false.
 */
package com.bratalix.boxinghub.data

data class OfferActiveOnBrand (
    val twe: Boolean?,
    val cm: Boolean?,
    val fa: Boolean?,
    val tfa: Boolean?,
    val oc: Boolean?,
    val ppc1: Boolean?
)
