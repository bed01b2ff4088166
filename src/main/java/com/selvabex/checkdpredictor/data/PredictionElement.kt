package com.selvabex.checkdpredictor.data

import java.io.Serializable

/**
 * Snake_case names match the JSON keys Gson reads by field name; every field is nullable because a
 * missing key leaves it null.
 */
data class PredictionElement(
    val id: Int?,
    val fight_id: Int?,
    val fighter1_id: Int?,
    val fighter2_id: Int?,
    val winner_fighter_id: Int?,
    val result: String?,
    val fight_date: String?,
    val fighter1_firstname: String?,
    val fighter1_lastname: String?,
    val fighter2_firstname: String?,
    val fighter2_lastname: String?,
    val status: String?, // current status of the fight
    val rounds_scheduled: Int?,
    val actual_result: String?, // final result
    val actual_winner: Int?, // final winner
    val actual_rounds: Int? // final number of rounds
): Serializable
