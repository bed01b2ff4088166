/*
 * Vote for one fight round; Gson writes fightId as fight_id.
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

data class VoteRequestModel(
    @SerializedName("fight_id") val fightId: Int?,
    val round: Int?,
    val prediction: List<Int>?
)
