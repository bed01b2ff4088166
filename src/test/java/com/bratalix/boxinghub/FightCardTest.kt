/*
 * Opens fight cards the way a user does, from a night row in the Boxing or MMA tab, and checks the
 * card's rows against the stub API's data. Most tests go through open(), which stores the
 * activity, the nights fragment and the card fragment in fields that the row and text helpers then
 * read. One test sets and cancels a ringwalk reminder kept as a Pinpoint endpoint attribute.
 * Another checks FightCardStructure's sort with no UI at all. A failed load is covered by pushing
 * a card for a night the API does not know.
 */
package com.bratalix.boxinghub

import android.os.Bundle
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bratalix.boxinghub.activities.BaseActivity.Fragments
import com.bratalix.boxinghub.activities.BaseActivity.ScorecardFragments
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.config.Prefs
import com.bratalix.boxinghub.data.FightCardStructure
import com.bratalix.boxinghub.data.FightModel
import com.bratalix.boxinghub.fragments.FightCardFragment
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The h3000dp qualifier gives a 3000dp-tall screen, so many list rows are laid out at once for the
 * row helpers to find.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class FightCardTest {
    /**
     * Hands cleanup to TabsSupport after every test, whether it passed or failed.
     */
    @After fun close() = TabsSupport.close()

    private lateinit var main: MainActivity
    private lateinit var nights: Fragment
    private lateinit var card: FightCardFragment
    /**
     * A getter rather than a stored view, because open() replaces card each time it is called.
     */
    private val list get() = card.requireView().findViewById<RecyclerView>(R.id.fightcardRecyclerView)

    /** Opens the night in row `row` of Boxing's (or MMA's) Upcoming or Results tab, as the user does. */
    private fun open(results: Boolean, row: Int, email: String = "known@example.com", mma: Boolean = false) {
        main = TabsSupport.open(if (mma) R.id.nav_mma else R.id.nav_boxing, email)
        nights = TabsSupport.frag({ main.supportFragmentManager }, if (mma) "mma" else "boxing")
        // Tab 1 is Results; without this click the Upcoming tab's rows are used.
        if (results) nights.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.view.performClick()
        TabsSupport.row(nights.requireView().findViewById(R.id.recyclerView), row).findViewById<View>(R.id.enterBtn).performClick()
        card = TabsSupport.frag({ nights.childFragmentManager }, "fightcard")
        // More than one item means fights arrived beside the header row, and a null loadingImage
        // means the loading overlay has left the view tree.
        TestSupport.waitFor { list.adapter!!.itemCount > 1 && main.findViewById<View>(R.id.loadingImage) == null }
    }

    private fun row(pos: Int) = TabsSupport.row(list, pos)
    private fun text(pos: Int, vararg ids: Int) = ids.map { row(pos).findViewById<TextView>(it).text.toString() }
    private fun shown(pos: Int, id: Int) = row(pos).findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Returns the header button's label, or null when the button is hidden; the tests read the
     * prediction state from this.
     */
    private fun header() = if (shown(0, R.id.predictionBtn)) text(0, R.id.predictionBtnLbl)[0] else null
    /**
     * Takes the colour of the first ForegroundColorSpan in the pick text, which tells a pending
     * pick (DarkJungleGreen), a right one (MediumSeaGreen) and a wrong one (pred_VividAuburn)
     * apart.
     */
    private fun nameColour(pos: Int) = (row(pos).findViewById<TextView>(R.id.predictionLbl).text as Spanned)
        .let { it.getSpans(0, it.length, ForegroundColorSpan::class.java)[0].foregroundColor }
    private fun colour(id: Int) = ContextCompat.getColor(main, id)

    @Test
    fun liveNightShowsSectionsPredictionsAndScoring() {
        open(false, 0)
        // The header label can arrive after the rows, so the test waits for it.
        TestSupport.waitFor { header() == "View predictions" }
        assertTrue(shown(0, R.id.fzPlusBtn))
        // Live fight first: names, records, live mark, fans view, the pick still awaiting.
        assertEquals(listOf("Tom Hart", "24-2-1", "Ade Okafor", "20-3-0", "You predicted Tom Hart to win by KO/TKO"),
            text(1, R.id.fighterANameLbl, R.id.fighterARecordLbl, R.id.fighterBNameLbl, R.id.fighterBRecordLbl, R.id.predictionLbl))
        // The live fight row carries no section header, unlike the finished row below it, which
        // shows "Finished".
        assertTrue(shown(1, R.id.liveIcon) && shown(1, R.id.fansview_view) && !shown(1, R.id.sectionHeaderView))
        assertEquals(colour(R.color.DarkJungleGreen), nameColour(1))
        // Finished fight: section, rounds, method, fans view, winner mark, a wrong pick.
        assertEquals(listOf("Finished", "Round 8", "PTS", "58%", "42%", "You predicted Marco Silva to win by KO/TKO"), text(2,
            R.id.sectionHeaderTitle, R.id.roundLbl, R.id.methodLbl, R.id.fighterALbl, R.id.fighterBLbl, R.id.predictionLbl))
        // Only fighter A's win mark shows on the finished fight.
        assertEquals(true to false, shown(2, R.id.boxerAWinImg) to shown(2, R.id.boxerBWinImg))
        assertEquals(colour(R.color.pred_VividAuburn), nameColour(2))

        // The score button stacks a scorefight fragment in the nights fragment, carrying the live
        // fight's id.
        row(1).findViewById<View>(R.id.scoreFightBtn).performClick()
        val scoring = TabsSupport.frag<Fragment>({ nights.childFragmentManager }, "scorefight")
        assertEquals(1012, scoring.requireArguments().getInt("FIGHTID"))
        // Waits for the scoring screen's load to end before the test finishes.
        TestSupport.waitFor { main.findViewById<View>(R.id.loadingImage) == null }
    }

    @Test
    fun headerTitleAndPickMarksFollowThePredictionState() {
        // All finished with an entry: View results; every pick right, the draw pick too.
        open(true, 0)
        assertEquals("View results", header())
        assertEquals(listOf("You predicted a draw"), text(3, R.id.predictionLbl))
        // Rows 1 to 3 all carry the right-pick colour, including the draw pick in row 3.
        assertEquals(List(3) { colour(R.color.pred_MediumSeaGreen) }, (1..3).map { nameColour(it) })

        // A new account: nothing started and no entry, then an entry.
        val email = TestSupport.newAccount("card")
        open(false, 1, email)
        assertEquals("Predict the fight night", header())
        // Posts an entry straight to the stub API with the user's JWT, so the card learns of it
        // only on refresh. Its first pick later reads as Luis Marin by Decision.
        TestSupport.call("POST", TestSupport.kApiUrl + "prediction", JSONObject().put("fightnightId", 102).put("round", 12)
            .put("fights", JSONArray().put(JSONObject().put("fightId", 1021).put("winnerFighterId", 3).put("result", "pd"))
                .put(JSONObject().put("fightId", 1022).put("winnerFighterId", 0).put("result", ""))), Prefs(main).jwt)
        val swipe = card.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Pulling reloads the card; the test waits until the header has changed and the spinner
        // has stopped.
        TabsSupport.pull(swipe)
        TestSupport.waitFor { header() == "Edit predictions" && !swipe.isRefreshing }
        assertEquals(listOf("You predicted Luis Marin to win by Decision"), text(1, R.id.predictionLbl))

        // A started night without an entry offers no button.
        open(false, 0, email)
        assertNull(header())
    }

    @Test
    fun reminderOverlaySetsAndCancelsTheRingwalkReminder() {
        val client = MainActivity.getPinpointManager(org.robolectric.RuntimeEnvironment.getApplication())!!.targetingClient
        // Cleared first so that a reminder left over from an earlier run cannot make the first
        // check pass.
        client.removeAttribute("fight_night_reminders_202")
        // Row 1 of MMA's Upcoming tab is night 202, whose reminders are stored under
        // fight_night_reminders_202.
        open(false, 1, TestSupport.newAccount("remind"), mma = true)
        assertEquals(listOf("Upcoming", "Light Heavyweight", "3 Rounds"), text(1, R.id.sectionHeaderTitle, R.id.weightLbl, R.id.roundsLbl))
        assertFalse(shown(1, R.id.reminderLayout))
        assertEquals(listOf("Lightweight", "5 Rounds"), text(2, R.id.weightLbl, R.id.roundsLbl))
        assertEquals(View.GONE, card.requireView().findViewById<View>(R.id.noFzPlusBanner).visibility)

        // Taps row 2's reminder button, checks the alert's title and presses the given button. It
        // then waits for the alert to close, checks the stored attribute and waits for the
        // button's selected state.
        fun reminder(title: String, button: Int, selected: Boolean, stored: List<String>?) {
            row(2).findViewById<View>(R.id.reminderBtn).performClick()
            assertEquals(title, main.findViewById<TextView>(R.id.alert_title).text.toString())
            main.findViewById<View>(button).performClick()
            TestSupport.waitFor { main.findViewById<View>(R.id.alert_title) == null }
            assertEquals(stored, client.currentEndpoint().getAttribute("fight_night_reminders_202"))
            TestSupport.waitFor { row(2).findViewById<View>(R.id.reminderBtn).isSelected == selected }
        }
        // Closing stores nothing. The reminder button then stores fight 2022 and selects the
        // button, and a second tap asks to cancel and clears it again.
        reminder("Ringwalk reminder", R.id.alert_closeBtn, false, null)
        reminder("Ringwalk reminder", R.id.alert_reminder_btn, true, listOf("2022"))
        reminder("Cancel the ringwalk reminder for this fight?", R.id.alert_reminder_btn, false, null)

        // The FZ+ button opens its dialog; the dialog's close button shuts it.
        row(0).findViewById<View>(R.id.fzPlusBtn).performClick()
        // getLatestDialog returns the dialog the FZ+ button just opened.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.closeBannerBtn).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun sortFightDataOrdersLiveUpcomingFinishedAndFlagsPremium() {
        // Fight 5 has neither a status nor a type.
        val fights = Gson().fromJson("""[{"id":1,"status":"finished"},{"id":2,"status":"upcoming","type":"premium"},
            {"id":3,"status":"live"},{"id":4,"status":"finished","type":"standard"},{"id":5}]""", Array<FightModel>::class.java).toList()
        val data = FightCardStructure().apply { sortFightData(fights) }
        // Live fights come first, then the fight with no status, then upcoming, then finished in
        // input order, which gives 3, 5, 2, 1, 4.
        assertEquals(listOf(3, 5, 2, 1, 4), data.allFights.map { it.id })
        assertTrue(data.hasPremiumFights)
        // Without fight 2, no fight is premium, so the flag stays false.
        assertFalse(FightCardStructure().apply { sortFightData(fights.filter { it.type != "premium" }) }.hasPremiumFights)
    }

    @Test
    fun failedCardRequestShowsToastAndStopsSpinner() {
        main = TabsSupport.open(R.id.nav_boxing)
        nights = TabsSupport.frag({ main.supportFragmentManager }, "boxing")
        // Resets toast history so the toast count below starts from zero.
        ShadowToast.reset()
        // Pushes a card for night 999 directly, a night the stub API does not serve.
        main.pushFragWithExtras(Fragments.Scorecard(ScorecardFragments.EFightCardFragment), Bundle().apply { putInt("FIGHTNIGHTID", 999) }, "fightcard")
        card = TabsSupport.frag({ nights.childFragmentManager }, "fightcard")
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Fight night not found", ShadowToast.getTextOfLatestToast())
        // The loading image is removed even though the request failed.
        assertNull(main.findViewById(R.id.loadingImage))
        val swipe = card.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        TabsSupport.pull(swipe)
        // A pull retries and fails again: a second toast appears and the spinner stops.
        TestSupport.waitFor { ShadowToast.shownToastCount() == 2 && !swipe.isRefreshing }
    }
}
