/*
 * Describes one offer: audit fields, Long start and expiry times, a deleted flag, meta and
 * bookmaker.
 */
package com.bratalix.boxinghub.data

data class Offer (
    val createdBy: String?,
    val updatedBy: String?,
    val createdAt: Long?,
    val updatedAt: Long?,
    val id: String?,
    val startsAt: Long?,
    val expiresAt: Long?,
    val deleted: Boolean?,
    val meta: OfferMeta?,
    val bookmaker: OfferBookmaker?
)
