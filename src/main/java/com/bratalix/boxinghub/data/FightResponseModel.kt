/*
 * Carries one fight decoded from JSON by Gson, with snake_case keys mapped to camelCase
 * properties; every scalar is nullable, so a missing key yields null.
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

/**
 * Gson sets fields reflectively, so absent lists or fighters can still arrive null despite their
 * types.
 */
data class FightResponseModel (
    val id : Int?,
    val status : String?,
    val decision : String?,
    val rounds: List<Round>,
    val judges : List<Judge>,
    val fighter1 : Fighter,
    val fighter2 : Fighter,
    @SerializedName("fight_date") val fightDate : String?,
    @SerializedName("weight_class") val weightClass : String?,
    @SerializedName("rounds_scheduled") val roundsScheduled : Int?,
    @SerializedName("current_round") val currentRound : Int?,
    @SerializedName("rounds_fought") val roundsFought : Int?,
    @SerializedName("winner_id") val winnerID : Int?
)
