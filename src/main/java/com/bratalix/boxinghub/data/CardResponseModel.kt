/*
 * Wraps a list of fights, which defaults to null when absent.
 */
package com.bratalix.boxinghub.data

data class CardResponseModel(
        val fights: List<FightModel>? = null
)
