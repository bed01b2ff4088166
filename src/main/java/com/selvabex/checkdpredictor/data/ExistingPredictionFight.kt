/*
 * Wraps a nullable existing prediction and a nullable message in one Java-serializable value.
 */
package com.selvabex.checkdpredictor.data

import java.io.Serializable

data class ExistingPredictionFight(val prediction: ExistingPredictionFightPrediction?, val message: String?) :
    Serializable
