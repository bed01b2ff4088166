/*
 * Wraps a news reply: a response code, a message and nullable news items.
 */
package com.bratalix.boxinghub.data

data class NewsResponseModel (
    val responseCode: Int?,
    val message: String?,
    val data: ArrayList<NewsDataObj>?,
)
