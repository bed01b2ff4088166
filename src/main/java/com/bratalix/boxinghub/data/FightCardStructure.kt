/*
 * Splits a list of fights into live, upcoming and finished lists and rebuilds allFights from them
 * in that order, setting hasPremiumFights when a fight's type matches the premium coverage value.
 * sortFightData clears all four lists first, so each call replaces the previous grouping in the
 * same list objects.
 */
package com.bratalix.boxinghub.data

import com.bratalix.boxinghub.config.Coverage

data class FightCardStructure(
    var allFights: ArrayList<FightModel> = arrayListOf(),
    val liveFights: ArrayList<FightModel> = arrayListOf(),
    val upcomingFights: ArrayList<FightModel> = arrayListOf(),
    val finishedFights: ArrayList<FightModel> = arrayListOf(),
    var hasPremiumFights: Boolean = false
) {
    fun sortFightData(fights: List<FightModel>) {
        clearAll()
        fights.forEach { fightData ->
            if (fightData.type == Coverage.EPremium.raw) {
                hasPremiumFights = true
            }
            when {
                // Elvis binds tighter than ==, so a null status becomes "" and falls through to
                // the live branch.
                fightData.status ?: "" == "finished" -> finishedFights.add(fightData)
                fightData.status ?: "" == "upcoming" -> upcomingFights.add(fightData)
                else -> {
                    // any other status counts as live
                    liveFights.add(fightData)
                }
            }
        }
        // Live fights come first in allFights, then upcoming, then finished.
        allFights.addAll(liveFights)
        allFights.addAll(upcomingFights)
        allFights.addAll(finishedFights)
    }

    private fun clearAll(){
        allFights.clear()
        liveFights.clear()
        upcomingFights.clear()
        finishedFights.clear()
    }
}
