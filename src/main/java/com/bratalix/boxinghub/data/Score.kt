/*
 * One judge's score list, its id read from "judge_id".
 */
package com.bratalix.boxinghub.data

import com.google.gson.annotations.SerializedName

data class Score(@SerializedName("judge_id") val judgeID: Int?, val score: List<Int>?)
