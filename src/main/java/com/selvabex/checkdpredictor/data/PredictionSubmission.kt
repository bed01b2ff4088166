/*
 * Serializable payload naming a fightnight and round, with one entry per fight.
 */
package com.selvabex.checkdpredictor.data

import java.io.Serializable
import java.util.ArrayList

data class PredictionSubmission(
    val fightnightId: String,
    val round: String,
    val fights: ArrayList<PredictionSubmissionFight>
) : Serializable
