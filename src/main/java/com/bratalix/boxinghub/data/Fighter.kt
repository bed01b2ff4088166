/*
 * Describes one fighter decoded by Gson: a fight record and body measurements, all nullable.
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

/**
 * Only wonByKo is renamed; every other JSON key matches its property name.
 */
data class Fighter (
    val id : Int?,
    val firstname : String?,
    val lastname : String?,
    val age : Int?,
    val won : Int?,
    val drawn : Int?,
    val lost : Int?,
    val rounds : Int?,
    val height : Int?,
    val reach : Int?,
    @SerializedName("won_by_ko") val wonByKo : Int?
)
