/*
 * Team reference inside a fixture, given as a nullable id and name.
 */
package com.bratalix.boxinghub.data

data class NewsDataFixtureTeam (
    val id: String?,
    val name: String?
)
