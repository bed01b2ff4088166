/*
 * Groups offers into three nullable lists: free bets, special offers and casino offers.
 */
package com.bratalix.boxinghub.data

data class OffersDataObj (
    val freebets: java.util.ArrayList<Offer>?,
    val specialOffers: java.util.ArrayList<Offer>?,
    val casinoOffers: java.util.ArrayList<Offer>?
)
