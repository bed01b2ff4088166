/*
 * A predicted score list for one round, Serializable.
 */
package com.bratalix.boxinghub.data

import java.io.Serializable

data class ScorecardPredictionModel(val round: Int?, var score: List<Int>?): Serializable
