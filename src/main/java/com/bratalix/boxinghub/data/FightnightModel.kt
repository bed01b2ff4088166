/*
 * Describes one fight night decoded by Gson; it implements Serializable so instances can go
 * through Java serialization.
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FightnightModel (
    val date : String?,
    val venue: String?,
    val id : Int?,
    val type : String?,
    val coverage : String?,
    val status : Int?,
    @SerializedName("tv_channel") val tvChannel : String?
) : Serializable
