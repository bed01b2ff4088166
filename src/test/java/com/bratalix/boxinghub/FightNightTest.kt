/*
 * Checks the Boxing and MMA night lists. It covers how nights split between the Upcoming and
 * Results tabs, the live and FZ marks on each row, and what choosing a night does with and without
 * a session. open() selects a tab as a given user and waits for the list to fill, and the row
 * helpers then read that list. One test checks that opening Results drops reminder attributes only
 * for finished nights.
 */
package com.bratalix.boxinghub

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.config.Prefs
import com.bratalix.boxinghub.fragments.FightCardFragment
import com.bratalix.boxinghub.fragments.FightNightFragment
import com.google.android.material.tabs.TabLayout
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdpredictor.PredictionMgr
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Instant
import java.util.Date
import java.text.SimpleDateFormat

/**
 * A 3000dp-tall screen lets every night row be laid out at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class FightNightTest {
    @After fun close() = TabsSupport.close()

    private lateinit var main: MainActivity
    private lateinit var nights: FightNightFragment
    private val list get() = nights.requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * A null email opens the tab with no signed-in user.
     */
    private fun open(tab: Int, tag: String, email: String?) {
        main = TabsSupport.open(tab, email)
        nights = TabsSupport.frag({ main.supportFragmentManager }, tag)
        TestSupport.waitFor { list.adapter!!.itemCount > 0 }
    }

    private fun results() = nights.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()

    private fun rows() = (0 until list.adapter!!.itemCount).map { TabsSupport.row(list, it) }
    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
    /**
     * Pairs a row's live-indicator and FZ-indicator visibilities.
     */
    private fun marks(row: View) = row.findViewById<View>(R.id.liveIndicator).visibility to row.findViewById<View>(R.id.fzIndicator).visibility

    @Test
    fun boxingAndMmaSplitNightsIntoTabsAndOpenTheCard() {
        open(R.id.nav_boxing, "boxing", "known@example.com")
        assertEquals("Boxing", text(nights.requireView(), R.id.titleTextView))
        val upcoming = rows()
        assertEquals(listOf("Stub Arena, London", "Harbour Hall, Liverpool"), upcoming.map { text(it, R.id.fightNightLocation) })
        // The first upcoming night shows both marks; the second shows neither, since INVISIBLE
        // keeps their space in the layout.
        assertEquals(View.VISIBLE to View.VISIBLE, marks(upcoming[0]))
        assertEquals(View.INVISIBLE to View.INVISIBLE, marks(upcoming[1]))
        // The served night at index 2 is the one behind the second upcoming row. Its date is
        // formatted as an upper-case short month and day in the test's default time zone and
        // compared with the row.
        val served = TestSupport.call("GET", TestSupport.kApiUrl + "fightnights/boxing").getJSONArray("fightnights").getJSONObject(2)
        assertEquals(SimpleDateFormat("MMM dd").format(Date.from(Instant.parse(served.getString("date")))).uppercase(), text(upcoming[1], R.id.fightNightDate))

        results()
        assertEquals(listOf("Riverside Dome, Cardiff"), rows().map { text(it, R.id.fightNightLocation) })
        // The finished Cardiff night shows the FZ mark only.
        assertEquals(View.INVISIBLE to View.VISIBLE, marks(rows()[0]))
        // Pull to refresh keeps the Results tab and stops the spinner.
        val swipe = nights.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        TabsSupport.pull(swipe)
        TestSupport.waitFor { !swipe.isRefreshing }
        // After the refresh the Results tab is still the one shown.
        assertEquals(listOf("Riverside Dome, Cardiff"), rows().map { text(it, R.id.fightNightLocation) })

        // Choosing a night sets the predictor's header and opens its card.
        rows()[0].findViewById<View>(R.id.enterBtn).performClick()
        val card = TabsSupport.frag<FightCardFragment>({ nights.childFragmentManager }, "fightcard")
        // The card opens for the chosen night, 103.
        assertEquals(103, card.fightnightId)
        // Choosing the night also hands PredictionMgr the user's bearer header.
        assertEquals(listOf("Authorization" to "Bearer " + Prefs(main).jwt), PredictionMgr.headers)

        open(R.id.nav_mma, "mma", "known@example.com")
        assertEquals("MMA", text(nights.requireView(), R.id.titleTextView))
        assertEquals(listOf("Cage One, Las Vegas", "Northern Arena, Manchester"), rows().map { text(it, R.id.fightNightLocation) })
    }

    @Test
    fun choosingANightWithoutSessionOpensSignIn() {
        open(R.id.nav_boxing, "boxing", null)
        val app = shadowOf(main)
        // Drains the activities started so far, so the next one read is the one started by the
        // click.
        while (app.nextStartedActivity != null) Unit
        rows()[0].findViewById<View>(R.id.enterBtn).performClick()
        assertEquals(cam_AuthActivity::class.java.name, app.nextStartedActivity.component?.className)
        // No card is stacked when sign-in is required.
        assertNull(nights.childFragmentManager.findFragmentByTag("fightcard"))
    }

    @Test
    fun resultsTabResetsRemindersOfFinishedNightsOnly() {
        open(R.id.nav_boxing, "boxing", "known@example.com")
        val client = MainActivity.getPinpointManager(main)!!.targetingClient
        // Night 103 is finished and night 102 is upcoming; favourite_fighter is an unrelated
        // attribute that must survive.
        client.addAttribute("fight_night_reminders_103", listOf("1031"))
        client.addAttribute("fight_night_reminders_102", listOf("1022"))
        client.addAttribute("favourite_fighter", listOf("103"))
        try {
            results()
            val attributes = client.currentEndpoint().allAttributes
            // Opening Results clears the finished night's reminders.
            assertNull(attributes["fight_night_reminders_103"])
            assertEquals(listOf("1022") to listOf("103"), attributes["fight_night_reminders_102"] to attributes["favourite_fighter"])
        } finally {
            // Removed in finally so that a failing check does not leave these attributes on the
            // shared endpoint.
            listOf("fight_night_reminders_103", "fight_night_reminders_102", "favourite_fighter").forEach { client.removeAttribute(it) }
        }
    }
}
