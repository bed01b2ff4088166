/*
 * Holds one favourite item's title, image and url, each nullable.
 */
package com.bratalix.boxinghub.data

data class FavsDataObj(
        val title: String?,
        val image: String?,
        val url: String?
)
