/*
 * Nullable sidebar link strings, covering fewer keys than OfferMetaLinks.
 */
package com.bratalix.boxinghub.data

data class OfferMetaSidebarLinks (
    val fa: String?,
    val oc: String?,
    val twe: String?
)
