/*
 * Serializable per-fight entry holding the fight id, the chosen winner's fighter id and a result
 * string.
 */
package com.selvabex.checkdpredictor.data

import java.io.Serializable

data class PredictionSubmissionFight(
    val fightId: String,
    val winnerFighterId: String,
    val result: String
) : Serializable
