/*
 * Drives the app through each com.boxinghub link form in one Robolectric run against the stub API.
 * A cold start through SplashActivity covers the fight link. The later forms go through
 * LinkMgr.openLink on that same MainActivity, so each step starts from the tabs and stacks the
 * previous step left. Each check reads the visible text and the bottom bar's selected item, and
 * for fight nights also the fragment stacked in that tab.
 */
package com.bratalix.boxinghub

import android.content.Intent
import android.net.Uri
import android.view.View
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.activities.SplashActivity
import com.bratalix.boxinghub.config.LinkMgr
import com.bratalix.boxinghub.fragments.FightCardFragment
import com.bratalix.boxinghub.fragments.ScoringFragment
import com.bratalix.boxinghub.fragments.TutorialFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selvabex.checkdpredictor.activity.PredictorActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every com.boxinghub link form lands on its tab, fight night, fight (and tab) or predictor. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @Test
    fun eachLinkLandsOnItsPlace() {
        Screens.signIn()
        // Launched by a link: fight 1012 (live, night 101) on its stats tab.
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("com.boxinghub://f?fightid=1012&tab=s&fightnightid=101&sport=b"))).setup().get()
        // Moves on to the activity the splash started; the rest of the test works in that
        // MainActivity.
        val controller = Screens.next(splash)
        val main = controller.get() as MainActivity
        val nav = main.findViewById<BottomNavigationView>(R.id.navigationView)
        fun shows(vararg texts: String) = Screens.shows(main, *texts)
        // Lists the fragments stacked inside the tab fragment with this tag, or an empty list if
        // that tab was never opened.
        fun children(tag: String) = main.supportFragmentManager.findFragmentByTag(tag)?.childFragmentManager?.fragments.orEmpty()
        shows("Hart v Okafor", "Round 6 of 12", "Age", "By KO")
        assertEquals(R.id.nav_boxing, nav.selectedItemId)
        // single() fails unless the link left exactly one fragment in the boxing tab.
        assertEquals(ScoringFragment::class.java, children("boxing").single().javaClass)
        // The scoring screen's help button opens the tutorial in the same tab.
        main.findViewById<View>(R.id.help_btn).performClick()
        shows(main.getString(R.string.tutorial_title))
        // The tutorial sits last in the tab's stack, above the scoring screen it was opened from.
        assertEquals(TutorialFragment::class.java, children("boxing").last().javaClass)

        // The other forms, opened the way a news tile opens an app link.
        fun open(link: String) = LinkMgr.openLink(main, Uri.parse("com.boxinghub://$link"), "")
        open("o")
        shows("Free Bets", "Special Offers")
        assertEquals(R.id.nav_offers, nav.selectedItemId)
        open("s?sport=m")
        shows("Cage One, Las Vegas")
        assertEquals(R.id.nav_mma, nav.selectedItemId)
        open("fn?fightnightid=102&sport=b")
        shows("Luis Marin", "Jack Doyle")
        assertEquals(R.id.nav_boxing, nav.selectedItemId)
        assertEquals(FightCardFragment::class.java, children("boxing").single().javaClass)
        open("p?fightnightid=202&sport=m")
        // The predictor link starts PredictorActivity asynchronously, so the test polls for it.
        // The same link also leaves the night's card in the MMA tab.
        TestSupport.waitFor { shadowOf(main).peekNextStartedActivity()?.component?.className == PredictorActivity::class.java.name }
        assertEquals(R.id.nav_mma, nav.selectedItemId)
        assertEquals(FightCardFragment::class.java, children("mma").single().javaClass)
        open("n")
        shows("Heavyweights")
        assertEquals(R.id.nav_discover, nav.selectedItemId)
        // Takes the activity through pause, stop and destroy before the test ends.
        controller.pause().stop().destroy()
    }
}
