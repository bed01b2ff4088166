/*
 * Describes a bookmaker: ids, names, per-brand flags from OfferActiveOnBrand, a deleted flag and
 * branding.
 */
package com.bratalix.boxinghub.data

data class OfferBookmaker (
    val id: String?,
    val name: String?,
    val legacyID: Int?,
    val nameCleansed: String?,
    val activeOnBrand: OfferActiveOnBrand?,
    val deleted: Boolean?,
    val branding: OfferBranding?
)
