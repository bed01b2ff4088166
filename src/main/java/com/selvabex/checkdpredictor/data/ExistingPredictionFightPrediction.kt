/*
 * Holds a stored prediction record with its nested prediction elements; every field is nullable.
 */
package com.selvabex.checkdpredictor.data

import java.io.Serializable

/**
 * Java serialization of this object also requires PredictionElement instances to be Serializable.
 */
data class ExistingPredictionFightPrediction(
    val id: Int?,
    val user_id: String?,
    val fightnight_id: Int?,
    val rounds_tie_breaker: Int?,
    val timestamps: String?,
    val predictions: List<PredictionElement>?
) : Serializable
