/*
 * Serializable holder pairing an optional predictor list with an optional message.
 */
package com.selvabex.checkdpredictor.data

import java.io.Serializable
import java.util.ArrayList

data class PredictionFight(
    var predictors: ArrayList<Predictor>?,
    var message: String?
) : Serializable
