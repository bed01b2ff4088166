/*
 * Tests the Offers tab. open() shows the tab, stores its OffersFragment in offers and waits for
 * rows. Then tab(i) clicks a tab in the TabLayout, and titles() reads the bet title of every row.
 * The first test checks the three tabs' rows and colours, refresh and the claim button, and the
 * second swaps in a model without special offers to check the empty label.
 */
package com.bratalix.boxinghub

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bratalix.boxinghub.fragments.OffersFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The tall h3000dp screen leaves room to lay out more rows of each list at once.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class OffersTest {
    @After fun close() = TabsSupport.close()

    /**
     * Set only by open(), so every test calls open() before the list, empty or tab helpers touch
     * it.
     */
    private lateinit var offers: OffersFragment
    /**
     * Getters rather than stored views, because offers does not exist until open() has run.
     */
    private val list get() = offers.requireView().findViewById<RecyclerView>(R.id.recyclerView)
    private val empty get() = offers.requireView().findViewById<View>(R.id.emptyMsgLbl)

    private fun open() = TabsSupport.open(R.id.nav_offers).also {
        offers = TabsSupport.frag({ it.supportFragmentManager }, "offers")
        // Opening counts as done once the first tab has at least one row.
        TestSupport.waitFor { list.adapter!!.itemCount > 0 }
    }

    /**
     * Clicks the tab's view the way a user would, so the layout's own selection handling runs.
     */
    private fun tab(i: Int) = offers.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(i)!!.view.performClick()

    private fun titles() = (0 until list.adapter!!.itemCount).map {
        TabsSupport.row(list, it).findViewById<TextView>(R.id.betTitleTextView).text.toString()
    }

    @Test
    fun offersTabsShowBookmakerRowsAndClaimOpensCustomTab() {
        val main = open()
        assertEquals(main.getString(R.string.offers), offers.requireView().findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals(listOf("Bet 10 get 30 in free bets", "20 free bet on the main event"), titles())
        val first = TabsSupport.row(list, 0)
        assertEquals("Stub Bet", first.findViewById<TextView>(R.id.bookieNameTextView).text.toString())
        // Each row takes its background and text colours from its bookmaker; the casino row below
        // uses a yellow background with black text.
        assertEquals(Color.rgb(20, 60, 120), (first.findViewById<View>(R.id.bgView).background as ColorDrawable).color)
        assertEquals(Color.WHITE, first.findViewById<TextView>(R.id.betTitleTextView).currentTextColor)
        assertEquals(View.GONE, empty.visibility)

        // Tabs 0, 1 and 2 hold the bets, special offers and casino offers, each showing two rows
        // here.
        tab(1)
        assertEquals(listOf("Enhanced odds: Hart to win by KO", "Money back if it goes the distance"), titles())
        tab(2)
        assertEquals(listOf("50 free spins", "100% casino bonus up to 100"), titles())
        val casino = TabsSupport.row(list, 0)
        assertEquals(Color.rgb(250, 200, 0), (casino.findViewById<View>(R.id.bgView).background as ColorDrawable).color)
        assertEquals(Color.BLACK, casino.findViewById<TextView>(R.id.termsTextView).currentTextColor)

        // Pull to refresh keeps the chosen tab and stops the spinner.
        val swipe = offers.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        TabsSupport.pull(swipe)
        TestSupport.waitFor { !swipe.isRefreshing }
        // After the refresh the casino rows are still shown, so a refresh does not reset the
        // chosen tab.
        assertEquals(listOf("50 free spins", "100% casino bonus up to 100"), titles())

        casino.findViewById<View>(R.id.claimBtn).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals("https://offers.example/o5", started.dataString)
        assertTrue(started.hasExtra(TabsSupport.CUSTOM_TAB))
    }

    @Test
    fun eachTabShowsOnlyItsKindAndAnEmptyKindShowsTheLabel() {
        open()
        // The loaded model is replaced by a copy with no special offers, which also shows that the
        // tabs re-read offersResponseModel when switched.
        val model = offers.offersResponseModel!!
        offers.offersResponseModel = model.copy(payload = model.payload!!.copy(specialOffers = null))
        tab(1)
        // Zero rows with the label visible is the empty case for tab 1.
        assertEquals(0 to View.VISIBLE, list.adapter!!.itemCount to empty.visibility)
        tab(2)
        // Switching to a kind with rows hides the empty label again.
        assertEquals(listOf("50 free spins", "100% casino bonus up to 100"), titles())
        assertEquals(View.GONE, empty.visibility)
    }
}
