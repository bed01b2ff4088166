/*
 * One fixture: identifier, competition, date string and nullable home and away teams.
 */
package com.bratalix.boxinghub.data

data class NewsDataFixture (
    val fixtureID: String?,
    val competition: String?,
    val date: String?,
    val homeTeam: NewsDataFixtureTeam?,
    val awayTeam: NewsDataFixtureTeam?
)
