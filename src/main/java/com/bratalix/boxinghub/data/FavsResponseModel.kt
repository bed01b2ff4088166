/*
 * Wraps a response code, a message and an optional list of favourite items.
 */
package com.bratalix.boxinghub.data

data class FavsResponseModel(
        val responseCode: Int?,
        val message: String?,
        val data: ArrayList<FavsDataObj>?
)
