/*
 * Describes a fighter's profile and fight statistics; every field is nullable, so absent values
 * stay null rather than defaulting.
 */
package com.selvabex.checkdpredictor.data

import java.io.Serializable

data class Fighter(
    val id: Int?,
    val firstname: String?,
    val lastname: String?,
    val age: Int?,
    val fights: Int?,
    val won: Int?,
    val won_by_ko: Int?,
    val rounds: Int?,
    val height: Int?,
    val reach: Int?,
    val record: String?
) : Serializable
