/*
 * Holds one judge's id and name, each null when absent from the source JSON.
 */
package com.bratalix.boxinghub.data

data class Judge (
    val id : Int?,
    val name : String?
)
