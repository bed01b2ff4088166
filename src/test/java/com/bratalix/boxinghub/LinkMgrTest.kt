package com.bratalix.boxinghub

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.bratalix.boxinghub.config.LinkMgr
import com.bratalix.boxinghub.config.Prefs
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** LinkMgr's routing rules and the values it parks in Prefs for the screens to read once. */
@RunWith(RobolectricTestRunner::class)
class LinkMgrTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun parked() = listOf<Any?>(LinkMgr.checkForInitialFightNightId(app), LinkMgr.checkForInitialFightId(app),
        LinkMgr.checkForInitialFightTab(app), LinkMgr.checkForInitialPrediction(app))

    @Test
    fun linksParkTheirValuesOnceAndOddLinksGoNowhere() {
        val controller = Screens.signedInMain()
        val main = controller.get()
        val nav = main.findViewById<BottomNavigationView>(R.id.navigationView)
        // The tab switch of the last link settles first, as between two taps.
        fun open(link: String) {
            shadowOf(Looper.getMainLooper()).idle()
            LinkMgr.openLink(main, Uri.parse(link), "")
        }

        // Read before any screen takes them: each value is handed out once.
        open("com.boxinghub://f?fightid=1031&tab=v&fightnightid=103&sport=b")
        assertEquals(listOf("103", "1031", "v", false), parked())
        assertEquals(listOf(null, null, null, false), parked())
        assertEquals(R.id.nav_boxing, nav.selectedItemId)
        open("com.boxinghub://p?fightnightid=203&sport=m")
        assertEquals(listOf("203", null, null, true), parked())
        assertEquals(listOf(null, null, null, false), parked())
        assertEquals(R.id.nav_mma, nav.selectedItemId)

        // Nothing moves for an unknown place, an unknown sport, or a night link without its id
        // (the prediction flag alone is still parked).
        for (link in listOf("com.boxinghub://x?sport=b", "com.boxinghub://s?sport=k", "com.boxinghub://fn?sport=b",
                "com.boxinghub://f?fightid=1011&sport=b", "com.boxinghub://p?sport=b")) open(link)
        assertEquals(R.id.nav_mma, nav.selectedItemId)
        assertEquals(listOf(null, "1011", null, true), parked())

        // Other schemes go to the browser, or to a custom tab when embedded.
        open("https://example.com/news")
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/news", browser.dataString)
        LinkMgr.openLink(main, Uri.parse("https://example.com/tab"), "", embedded = true)
        assertTrue(shadowOf(main).nextStartedActivity.hasExtra("android.support.customtabs.extra.SESSION"))
        controller.pause().stop().destroy()
    }

    @Test
    fun prefsClearOnNullAndPredictionFlagReadsFalse() {
        Prefs(app).jwt = "sc-1"
        Prefs(app).userId = "7"
        assertEquals("sc-1", Prefs(app).jwt)
        Prefs(app).jwt = null
        Prefs(app).userId = null
        assertNull(Prefs(app).jwt)
        assertNull(Prefs(app).userId)
        assertEquals(false, Prefs(app).moveToPrediction)
        Prefs(app).moveToPrediction = true
        Prefs(app).moveToPrediction = null
        assertEquals(false, Prefs(app).moveToPrediction)
    }
}
