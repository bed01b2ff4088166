/*
 * Serializable fight description with a nullable id, two fighters and a scheduled round count.
 */
package com.selvabex.checkdpredictor.data

import java.io.Serializable

data class Predictor(
    val fight_id: Int?,
    val fighter1: Fighter?,
    val fighter2: Fighter?,
    val rounds_scheduled: Int?
) : Serializable
