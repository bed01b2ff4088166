/*
 * One round's judge scores and fan scores, read through Gson.
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

data class Round(val round: Int?, val scores: List<Score>?, @SerializedName("fans_view") var fansView: List<Int>?)
