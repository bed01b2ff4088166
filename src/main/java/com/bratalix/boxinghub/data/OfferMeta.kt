/*
 * Holds an offer's metadata as nullable values, grouping its link sets and default-on setting.
 */
package com.bratalix.boxinghub.data

data class OfferMeta (
    val title: String?,
    val termsAndConditions: String?,
    val assetType: String?,
    val category: String?,
    val links: OfferMetaLinks?,
    val sidebarLinks: OfferMetaSidebarLinks?,
    val defaultOn: OfferActiveOnBrand?
)
