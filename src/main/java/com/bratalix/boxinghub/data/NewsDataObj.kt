/*
 * Top-level news entry combining timing, validity, error text, background image, order, border
 * colour and payload.
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads the JSON key "internal" into the embedded field.
 */
data class NewsDataObj (
    val id: String?,
    val type: String?,
    val start: String?,
    val end: String?,
    val isValid: Boolean?,

    val errorMsg: String?,

    val bgImgURL: String?,
    val order: Int?,
    val data: NewsDataData?,
    val bgImgDimension: NewsDataBgImgDimension?,
    val borderColor: String?,


    @SerializedName("internal") val embedded: Boolean?,
)
