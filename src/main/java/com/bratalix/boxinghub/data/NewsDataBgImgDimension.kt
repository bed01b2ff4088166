/*
 * Pairs a background image's width and height, both held as nullable strings.
 */
package com.bratalix.boxinghub.data

data class NewsDataBgImgDimension (
    val width: String?,
    val height: String?
)
