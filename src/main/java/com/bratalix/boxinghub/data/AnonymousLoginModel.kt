/*
 * Holds the anonymous login reply; any field, including userId, may be null.
 */
package com.bratalix.boxinghub.data

data class AnonymousLoginModel(
        val message: String?,
        val token: String?,
        val userId: Int?
)
