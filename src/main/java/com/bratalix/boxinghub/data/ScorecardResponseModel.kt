/*
 * A scorecard with its id, round predictions and fight id from "fight_id".
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ScorecardResponseModel(
    val id: Int?, val scores: MutableList<ScorecardPredictionModel>?, @SerializedName("fight_id") val fightId: Int?): Serializable
