/*
 * Holds one nullable link string per key, compared by value as a data class.
 */
package com.bratalix.boxinghub.data

data class OfferMetaLinks (
    val twe: String?,
    val oc: String?,
    val fa: String?,
    val bettinghub: String?,
    val fantasyhub: String?,
    val cm: String?,
    val tfa: String?,
    val ppc1: String?
)
