package com.bratalix.boxinghub

import android.view.View
import com.bratalix.boxinghub.fragments.FightCardFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Bottom navigation, per-tab state, reselect, back, and the profile button. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun tabsKeepTheirStateReselectAndBackPop() {
        val controller = Screens.signedInMain()
        val main = controller.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigationView)
        fun tab(id: Int) = nav.findViewById<View>(id).performClick()
        fun boxingChildren() = main.supportFragmentManager.findFragmentByTag("boxing")?.childFragmentManager?.fragments.orEmpty()
        fun enterNight() {
            Screens.shows(main, "Harbour Hall, Liverpool")
            (Screens.find(main, "Harbour Hall, Liverpool").parent.parent as View).findViewById<View>(R.id.enterBtn).performClick()
            Screens.shows(main, "Luis Marin")
        }

        Screens.shows(main, "Heavyweights")  // Discover's news
        tab(R.id.nav_boxing)
        enterNight()
        // Another tab and back: the boxing tab comes back on its fight card.
        tab(R.id.nav_mma)
        Screens.shows(main, "Cage One, Las Vegas")
        assertNull(main.supportFragmentManager.findFragmentByTag("boxing"))
        tab(R.id.nav_boxing)
        Screens.shows(main, "Luis Marin")
        assertTrue(boxingChildren().single() is FightCardFragment)
        // Reselecting the tab returns it to its root.
        tab(R.id.nav_boxing)
        TestSupport.waitFor { boxingChildren().isEmpty() }
        assertFalse(Screens.texts(main).contains("Luis Marin"))
        // Back pops the tab's own stack first, then leaves.
        enterNight()
        main.onBackPressed()
        TestSupport.waitFor { boxingChildren().isEmpty() }
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun recreatedActivityKeepsTheOpenTab() {
        val controller = Screens.signedInMain()
        controller.get().findViewById<BottomNavigationView>(R.id.navigationView).findViewById<View>(R.id.nav_boxing).performClick()
        Screens.shows(controller.get(), "Harbour Hall, Liverpool")
        // As after a rotation: the boxing tab stays open, in the bar and in the content.
        controller.recreate()
        val main = controller.get()
        assertEquals(R.id.nav_boxing, main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId)
        Screens.shows(main, "Harbour Hall, Liverpool")
        assertNull(main.supportFragmentManager.findFragmentByTag("news"))
        controller.pause().stop().destroy()
    }

    @Test
    fun profileButtonOpensTheAccount() {
        val controller = Screens.signedInMain()
        // The toolbar's profile button shows the signed-in user's first name.
        Screens.shows(controller.get(), "Kim")
        Screens.click(controller.get(), "Kim")
        assertEquals(cam_AuthActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        controller.pause().stop().destroy()
    }
}
