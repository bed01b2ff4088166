/*
 * Wraps the top-level fight night list, which stays null when the key is absent.
 */
package com.bratalix.boxinghub.data

data class FightnightResponseModel (
    val fightnights: List<FightnightModel>?
)
