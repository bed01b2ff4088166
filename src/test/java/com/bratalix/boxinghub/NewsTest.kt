/*
 * Tests the Discover tab. discover opens the main screen on that tab, signed in as the given email
 * or with no session, and waits until the NewsFragment holds 7 tiles and 3 favourites. Each test
 * then works through the fragment's list, where row 0 is the status header with the user label and
 * the favourites list, rows 1 to 7 are the tiles, and row 8 is the version footer. The tests cover
 * row types, refresh, link routing, the in-app web page, sign-in and a failing feed.
 */
package com.bratalix.boxinghub

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bratalix.boxinghub.adapters.NewsAdapter.ViewTypes
import com.bratalix.boxinghub.config.Prefs
import com.bratalix.boxinghub.data.FavsDataObj
import com.bratalix.boxinghub.data.NewsDataObj
import com.bratalix.boxinghub.fragments.NewsFragment
import com.bratalix.boxinghub.fragments.WebFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.*

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class NewsTest {
    // Every screen here is opened through TabsSupport, so TabsSupport.close runs after each test.
    @After fun close() = TabsSupport.close()

    // Returns the activity and its "news" fragment only once both lists are loaded, so the tests
    // can index rows straight away; 7 and 3 are the counts the tests rely on.
    private fun discover(email: String?) = TabsSupport.open(R.id.nav_discover, email).let { main ->
        main to TabsSupport.frag<NewsFragment>({ main.supportFragmentManager }, "news").also { n ->
            TestSupport.waitFor { n.news.size == 7 && n.favs.size == 3 } }
    }

    @Test
    fun discoverShowsTilesFavouritesAndOpensLinks() {
        val (main, news) = discover("known@example.com")
        val list = news.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Row types: status header, one row per tile, the version footer.
        assertEquals(listOf(ViewTypes.EStatus.raw) + List(7) { ViewTypes.EFightNight.raw } + ViewTypes.EAppVersion.raw,
            (0 until list.adapter!!.itemCount).map { list.adapter!!.getItemViewType(it) })
        // The header row also holds the favourites list that the later steps use.
        val status = TabsSupport.row(list, 0)
        assertEquals("Kim", status.findViewById<TextView>(R.id.userLbl).text.toString())
        // Index 8 is 1 header plus 7 tiles, which makes it the footer.
        assertEquals(true, TabsSupport.row(list, 8).findViewById<TextView>(R.id.appVersionLbl).text.startsWith("1.0"))

        // Pull to refresh reloads the same tiles and stops the spinner.
        val swipe = news.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        TabsSupport.pull(swipe)
        TestSupport.waitFor { !swipe.isRefreshing }
        // Still 7 and not 14, so a reload replaces the tiles rather than adding to them.
        assertEquals(7, news.news.size)

        // Embedded link: a custom tab; outside link: the browser.
        val app = shadowOf(main)
        // Row 6 is the sixth tile, because row 0 is the header.
        TabsSupport.row(list, 6).performClick()
        var started = app.nextStartedActivity
        assertEquals("https://news.example/weigh-in", started.dataString)
        assertTrue(started.hasExtra(TabsSupport.CUSTOM_TAB))
        TabsSupport.row(list, 7).performClick()
        started = app.nextStartedActivity
        // Comparing pairs checks the action and the URL in one assertion.
        assertEquals(Intent.ACTION_VIEW to "https://rankings.example/boxing", started.action to started.dataString)
        assertFalse(started.hasExtra(TabsSupport.CUSTOM_TAB))

        // A favourite opens the in-app web page with its title and link.
        val favs = status.findViewById<RecyclerView>(R.id.favourites_recycler)
        // The WebFragment opens inside the news fragment's own child manager under the tag "web",
        // not in the activity's manager.
        TabsSupport.row(favs, 0).performClick()
        val web = TabsSupport.frag<WebFragment>({ news.childFragmentManager }, "web")
        assertEquals("Tom Hart", web.requireView().findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("https://news.example/fighters/tom-hart",
            shadowOf(web.requireView().findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // App link: the fight night tile moves to the Boxing tab and parks the night's id.
        TabsSupport.row(list, 1).performClick()
        assertEquals(R.id.nav_boxing, main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId)
        // Read straight from Prefs rather than through LinkMgr's check methods.
        assertEquals("101", Prefs(main).fightNightId)
    }

    @Test
    fun favouriteWithoutImageAndTileWithoutLinkAreHarmless() {
        val (main, news) = discover("known@example.com")
        val favs = TabsSupport.row(news.requireView().findViewById(R.id.recyclerView), 0).findViewById<RecyclerView>(R.id.favourites_recycler)
        // Added as a fourth entry after the three loaded favourites, so after the refresh below it
        // shows at index 3.
        news.favs.add(FavsDataObj("No photo", "", "https://news.example/no-photo"))
        // Rebinding the header rebuilds its nested favourites list with the new entry.
        news.adapter.notifyDataSetChanged()
        assertEquals("No photo", TabsSupport.row(favs, 3).findViewById<TextView>(R.id.favourites_text_view).text.toString())
        // Called directly with a NewsDataObj whose link fields are null; the check is that no
        // activity starts.
        news.newsPressed(NewsDataObj("9", "article", null, null, true, null, null, 9, null, null, null, false))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun withoutSessionTheUserLabelOffersSignIn() {
        // With no session, opening the tab already starts the auth screen, and that launch is
        // consumed first below.
        val (main, news) = discover(null)
        val app = shadowOf(main)
        assertEquals(cam_AuthActivity::class.java.name, app.nextStartedActivity.component?.className)
        val label = TabsSupport.row(news.requireView().findViewById(R.id.recyclerView), 0).findViewById<TextView>(R.id.userLbl)
        assertEquals(main.getString(R.string.signin), label.text.toString())
        // A second auth launch comes only from this tap, because the launch at opening has already
        // been taken off the queue.
        label.performClick()
        assertEquals(cam_AuthActivity::class.java.name, app.nextStartedActivity.component?.className)
    }

    @Test
    fun failedFeedShowsToastAndStopsSpinner() {
        val (_, news) = discover("known@example.com")
        // ProxySelector is process-wide, so the saved default is put back in finally; otherwise
        // later tests would inherit the refusing proxy.
        val default = ProxySelector.getDefault()
        // The feed's requests go through a proxy that refuses them; all else goes as before.
        ProxySelector.setDefault(object : ProxySelector() {
            // Only URIs whose path ends in /newsfeed go to the proxy, and every other request is
            // passed to the saved default.
            override fun select(uri: URI) = if (uri.path.endsWith("/newsfeed"))
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1))) else default.select(uri)
            // Left empty: the refused connection still fails the feed request, and nothing more is
            // recorded.
            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        try {
            // Cleared so that a toast from earlier in the run cannot satisfy the wait below.
            ShadowToast.reset()
            val swipe = news.requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
            TabsSupport.pull(swipe)
            // Waits for both the error toast and the stopped spinner, since each can finish on its
            // own.
            TestSupport.waitFor { ShadowToast.getTextOfLatestToast() != null && !swipe.isRefreshing }
            // The loading overlay must also be gone from the activity after the failure.
            assertNull(news.activity!!.findViewById(R.id.loadingImage))
        } finally {
            ProxySelector.setDefault(default)
        }
    }
}
