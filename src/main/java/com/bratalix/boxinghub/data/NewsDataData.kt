/*
 * Payload of one news item: link, title, subtitle and icon text, an optional fixture list, and
 * single-fixture fields whose home and away sides reuse the fixture type.
 */
package com.bratalix.boxinghub.data

data class NewsDataData(
    val link: String?,
    val title: String?,
    val subtitle: String?,
    val smallIconImg: String?,

    val fixtures: ArrayList<NewsDataFixture>?,
    val fixtureID: String?,
    val competition: String?,
    val date: String?,

    val homeTeam: NewsDataFixture?,
    val awayTeam: NewsDataFixture?
)
