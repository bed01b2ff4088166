/*
 * Wraps the offers payload with a nullable HTTP code and message.
 */
package com.bratalix.boxinghub.data

data class OffersResponseModel(
    val httpCode: Int?,
    val message: String?,
    val payload: OffersDataObj?
)
