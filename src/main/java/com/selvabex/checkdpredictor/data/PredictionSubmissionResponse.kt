/*
 * Serializable response carrying a single optional message string.
 */
package com.selvabex.checkdpredictor.data

import java.io.Serializable

data class PredictionSubmissionResponse
(
    var message: String?
) : Serializable
