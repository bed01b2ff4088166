/*
 * Routes URLs: links with the app scheme are dispatched by host to MainActivity navigation, and
 * other links open in a Chrome tab through CheckdConfig or in an external browser. Links for a
 * fight night, fight, tab or prediction write those values into Prefs before the sport screen is
 * opened. The screen reached later reads them through the checkFor functions, each of which
 * returns the stored value and clears it, so a value is consumed once. The Prefs writes must
 * happen before navigation for the destination to see them.
 */
package com.bratalix.boxinghub.config

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.selvabex.checkdconfig.CheckdConfig
import com.bratalix.boxinghub.activities.MainActivity

object LinkMgr {
    const val kAppSchemeUrl = "com.boxinghub"
    const val kInitialFightNightIdKey = "initialfightnightid"
    const val kInitialFightIdKey = "initialfightid"
    const val kInitialMoveToPredictionKey = "initialmovetoprediction"
    const val kInitialFightTabKey = "initialfighttab"

    /**
     * Raw values are the URL hosts that processAppLink matches.
     */
    enum class Locations(val raw: String) {
        ESportLink("s"),
        ENewsLink("n"),
        EOffersLink("o"),
        EFightNightsLink("fn"),
        EPredictionLink("p"),
        EFight("f")
    }

    enum class FightTabs(val raw: String) {
        EVoting("v"),
        EStats("s")
    }

    /**
     * Raw values are the query parameter names read from app links.
     */
    private enum class Keys(val raw: String) {
        ESport("sport"),
        EFightNightId("fightnightid"),
        EFightId("fightid"),
        ETab("tab")
    }

    enum class Sports(val raw: String) {
        EMma("m"),
        EBoxing("b")
    }

    /**
     * A host that matches no Locations value is ignored, with no pop to root and no navigation.
     */
    private fun processAppLink(activity: MainActivity, url: Uri) {
        when (url.host) {
            Locations.ENewsLink.raw -> {
                activity.popToRoot()
                moveToAppLocation(Locations.ENewsLink, url, activity)
            }
            Locations.EOffersLink.raw -> {
                activity.popToRoot()
                moveToAppLocation(Locations.EOffersLink, url, activity)
            }
            Locations.EFightNightsLink.raw -> {
                activity.popToRoot()
                moveToAppLocation(Locations.EFightNightsLink, url, activity)
            }
            Locations.EFight.raw -> {
                activity.popToRoot()
                moveToAppLocation(Locations.EFight, url, activity)
            }
            Locations.ESportLink.raw -> {
                activity.popToRoot()
                moveToAppLocation(Locations.ESportLink, url, activity)
            }
            Locations.EPredictionLink.raw -> {
                activity.popToRoot()
                moveToAppLocation(Locations.EPredictionLink, url, activity)
            }
        }
    }

    private fun moveToAppLocation(location: Locations, url: Uri, activity: MainActivity) {
        when (location) {
            Locations.ENewsLink -> handleNewsLink(activity)
            Locations.ESportLink -> handleSportLink(activity, url)
            Locations.EOffersLink -> handleOffersLink(activity)
            Locations.EFightNightsLink -> handleFightNightsLink(activity, url)
            Locations.EFight -> handleFightLink(activity, url)
            Locations.EPredictionLink -> handlePredictionLink(activity, url)
        }
    }

    private fun handleNewsLink(activity: MainActivity) {
        activity.moveToNews()
    }

    /**
     * A missing or unrecognised sport parameter leaves the current screen unchanged.
     */
    private fun handleSportLink(activity: MainActivity, url: Uri) {
        val queryNames = url.queryParameterNames
        if (queryNames.contains(Keys.ESport.raw)) {
            when (url.getQueryParameter(Keys.ESport.raw)) {
                Sports.EBoxing.raw -> activity.moveToBoxing()
                Sports.EMma.raw -> activity.moveToMma()
            }
        }
    }

    private fun handleOffersLink(activity: MainActivity) {
        activity.moveToOffers()

    }

    /**
     * Without a fightnightid parameter nothing is stored and the sport is not switched either.
     */
    private fun handleFightNightsLink(activity: MainActivity, url: Uri) {
        val queryNames = url.queryParameterNames
        if (queryNames.contains(Keys.EFightNightId.raw)) {
            // set the initial fight night id
            val initialFightNightId = url.getQueryParameter(Keys.EFightNightId.raw)
            Prefs(activity).fightNightId = initialFightNightId
            // now open the right sport
            handleSportLink(activity, url)
        }
    }

    private fun handleFightLink(activity: MainActivity, url: Uri) {
        val queryNames = url.queryParameterNames
        if (queryNames.contains(Keys.EFightId.raw)) {
            // set the initial fight id
            val initialFightId = url.getQueryParameter(Keys.EFightId.raw)
            Prefs(activity).fightId = initialFightId
            // check if they want to open a specific tab
            if (queryNames.contains(Keys.ETab.raw)) {
                val tab = url.getQueryParameter(Keys.ETab.raw)
                Prefs(activity).fightTab = tab
            }
        }
        // now we need to move to the fight night the fight belongs to
        handleFightNightsLink(activity, url)
    }

    /**
     * The prediction flag is set even when the link lacks a fightnightid, in which case it stays
     * stored without navigation.
     */
    private fun handlePredictionLink(activity: MainActivity, url: Uri) {
        Prefs(activity).moveToPrediction = true
        handleFightNightsLink(activity, url)
    }

    /**
     * Only the scheme decides the route; embedded is consulted just for non-app links.
     */
    fun openLink(activity: MainActivity, url: Uri, title: String, embedded: Boolean = false) {
        if (url.scheme == kAppSchemeUrl) {
            processAppLink(activity, url)
        } else {
            // open in a chrome tab or the external browser
            if (embedded) {
                CheckdConfig.openChromeTab(activity, url.toString())
            } else {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = url
                activity.startActivity(browserIntent)
            }
        }
    }

    /**
     * Read-and-clear: a second call returns null until another link stores a new id.
     */
    fun checkForInitialFightNightId(context: Context): String? {
        val fightNightId = Prefs(context).fightNightId
        Prefs(context).fightNightId = null
        return fightNightId
    }

    fun checkForInitialFightId(context: Context): String? {
        val fightId = Prefs(context).fightId
        Prefs(context).fightId = null
        return fightId
    }

    /**
     * Returns null when no prediction link is pending, otherwise the stored flag, which is then
     * cleared.
     */
    fun checkForInitialPrediction(context: Context): Boolean? {
        val move = Prefs(context).moveToPrediction
        Prefs(context).moveToPrediction = null
        return move
    }

    /**
     * The tab is a FightTabs raw string such as "v" or "s" when the link supplied one, and it is
     * cleared after reading.
     */
    fun checkForInitialFightTab(context: Context): String? {
        val tab = Prefs(context).fightTab
        Prefs(context).fightTab = null
        return tab
    }
}
