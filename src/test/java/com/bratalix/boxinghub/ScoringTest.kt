/*
 * Tests the fight scoring screen. openScoring signs in a fresh account, starts MainActivity with
 * an accelerometer, pushes the scoring fragment for a fight id and waits for its round pager.
 * page, tap, text, btn and lockIn then work on single pager pages or list rows. The tests cover
 * the limits of the +/- buttons, locking and editing rounds, the running totals, the rotate
 * prompt, fighter stats, a vote the server refuses, a refresh under the tutorial, and live updates
 * from MQTT messages on one socket connection.
 */
package com.bratalix.boxinghub

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bratalix.boxinghub.activities.BaseActivity
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.adapters.StatsAdapter
import com.bratalix.boxinghub.data.Fighter
import com.bratalix.boxinghub.data.SocketManager
import com.bratalix.boxinghub.fragments.ScoringFragment
import com.squareup.picasso.PicassoProvider
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScoringTest {
    @After fun close() = TabsSupport.close()

    companion object {
        /** Fresh account signed in, MainActivity up, scoring pushed with the extras the fight card's score button passes. */
        fun openScoring(fightId: Int): ActivityController<MainActivity> {
            // Robolectric does not start the manifest's providers; Picasso takes its context from this one.
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            TestSupport.signIn(RuntimeEnvironment.getApplication(), TestSupport.newAccount("score"))
            // The controller is added to TabsSupport.opened next to the screens that
            // TabsSupport.open starts.
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { TabsSupport.opened.add(it) }
            val main = controller.get()
            // The sensor is added before the scoring fragment is pushed, so one is there when
            // scoring starts; the later check counts its listeners.
            shadowOf(main.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            // Waits for the first tab's fragment so the push lands on top of it.
            TestSupport.waitFor { main.supportFragmentManager.fragments.isNotEmpty() }
            // The tag EScoreFightFragment.raw is the one scoring() later searches for.
            main.pushFragWithExtras(BaseActivity.Fragments.Scorecard(BaseActivity.ScorecardFragments.EScoreFightFragment),
                Bundle().apply { putInt(ScoringFragment.kFightIdKey, fightId) }, BaseActivity.ScorecardFragments.EScoreFightFragment.raw)
            // The screen counts as ready once its round pager has an adapter.
            TestSupport.waitFor { scoring(main)?.view?.findViewById<ViewPager2>(R.id.scoringPagerView)?.adapter != null }
            return controller
        }

        // Looks in the child manager of the last top-level fragment; as? gives null while the
        // fragment is absent or of another type.
        fun scoring(main: MainActivity) = main.supportFragmentManager.fragments.lastOrNull()?.childFragmentManager
            ?.findFragmentByTag(BaseActivity.ScorecardFragments.EScoreFightFragment.raw) as? ScoringFragment

        /** The page (or row) at position, scrolled to and laid out. */
        fun page(list: View, position: Int): View {
            // A ViewPager2's first child is its inner RecyclerView, so the same helper serves
            // pager pages and plain list rows.
            val rv = if (list is ViewPager2) list.getChildAt(0) as RecyclerView else list as RecyclerView
            // No smooth scroll, so the page is in place without waiting for an animation.
            if (list is ViewPager2) list.setCurrentItem(position, false) else rv.scrollToPosition(position)
            TestSupport.waitFor { rv.findViewHolderForAdapterPosition(position) != null }
            return rv.findViewHolderForAdapterPosition(position)!!.itemView
        }

        /** A tap: a hidden or disabled button ignores it. */
        fun tap(v: View, times: Int = 1) = repeat(times) { if (v.isShown && v.isEnabled) v.performClick() }
        // text and btn find a view by id inside a page and read its text or return it.
        fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
        fun btn(v: View, id: Int): View = v.findViewById(id)

        // Locking is done when the judges' view appears in place of the +/- controls.
        fun lockIn(pager: ViewPager2, position: Int) {
            tap(btn(page(pager, position), R.id.enterBtn))
            TestSupport.waitFor { page(pager, position).findViewById<View>(R.id.judgesView).visibility == View.VISIBLE }
        }
    }

    /**
     * Both totals as "A-B", for example "10-9" after round 6 is locked.
     */
    private fun totals(p: View) = text(p, R.id.fighterAScoreTotalLbl) + "-" + text(p, R.id.fighterBScoreTotalLbl)

    @Test
    fun scoreLockInEditTotalsAndStats() {
        val controller = openScoring(1012)
        val view = scoring(controller.get())!!.requireView()
        val pager = view.findViewById<ViewPager2>(R.id.scoringPagerView)
        // Header, round label, live marker and pager size come from fight 1012: round 6 of 12 is
        // live.
        assertEquals("Hart v Okafor", text(view, R.id.titleTextView))
        assertEquals("Round 6 of 12", text(view, R.id.roundLbl))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.liveView).visibility)
        assertEquals(12, pager.adapter!!.itemCount)
        // Both fighter images must be Picasso-delivered drawables, which needs the provider set up
        // in openScoring.
        TestSupport.waitFor { listOf(R.id.fighterAImg, R.id.fighterBImg).all { view.findViewById<ImageView>(it).drawable.javaClass.simpleName == "PicassoDrawable" } }
        // The rotate prompt is the one shown dialog that has its OK button.
        val prompt = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.rotatePromptOkBtn) != null }
        assertTrue(prompt.isShowing)
        prompt.findViewById<View>(R.id.rotatePromptOkBtn).performClick()
        assertFalse(prompt.isShowing)

        // Round 6: the +/- buttons keep each score within 0..10
        var p = page(pager, 5)
        // Pager positions start at 0, so position 5 is round 6.
        assertEquals("Who won round 6?", text(p, R.id.whoWonRoundLbl))
        assertEquals("HART", text(p, R.id.scoreFighterANameLbl))
        assertEquals("OKAFOR", text(p, R.id.scoreFighterBNameLbl))
        // One tap up shows 10, and 10 is the top of the range.
        tap(btn(p, R.id.fighterABtnUp))
        assertEquals("10", text(p, R.id.fighterAScoreLbl))
        // Ten taps take A from 10 to 0; the eleventh meets a disabled button, which tap skips.
        tap(btn(p, R.id.fighterABtnDown), 11)
        assertEquals("0", text(p, R.id.fighterAScoreLbl))
        assertFalse(btn(p, R.id.fighterABtnDown).isEnabled)
        tap(btn(p, R.id.fighterABtnUp), 11)
        assertEquals("10", text(p, R.id.fighterAScoreLbl))
        assertFalse(btn(p, R.id.fighterABtnUp).isEnabled)
        // B's one tap down gives 9, so B also started at 10.
        tap(btn(p, R.id.fighterBBtnDown))
        assertEquals("9", text(p, R.id.fighterBScoreLbl))
        assertTrue(btn(p, R.id.fighterBBtnUp).isEnabled)

        lockIn(pager, 5)
        p = page(pager, 5)
        assertEquals("Your round 6 score", text(p, R.id.yourRoundsScoreLbl))
        assertEquals("10 - 9", text(p, R.id.yourScoreLbl))
        // Only locked rounds count, so the totals hold just round 6: 10-9.
        assertEquals("10-9", totals(p))
        // Round 6 shows the tilt tip once, over the edit button, until tapped
        assertEquals(View.INVISIBLE, btn(p, R.id.editScoreBtn).visibility)
        // Tapping the tip hides it and shows the edit button that was under it.
        btn(p, R.id.shareScorecardPrompt).performClick()
        assertEquals(View.INVISIBLE, btn(p, R.id.shareScorecardPrompt).visibility)
        assertEquals(View.VISIBLE, btn(p, R.id.editScoreBtn).visibility)
        // The expected figure comes from the same API, where round index 5 is round 6 and entry 0
        // is fighter A's share.
        val fans = TestSupport.call("GET", TestSupport.kApiUrl + "fight/1012").getJSONArray("rounds").getJSONObject(5).getJSONArray("fans_view")
        assertEquals("${fans.getInt(0)}%", text(p.findViewById(R.id.scoreCardfansView), R.id.fighterALbl))

        // Round 5 9-10: both rounds count in the totals on every page
        tap(btn(page(pager, 4), R.id.fighterABtnDown))
        // Round 5 is now 9-10, so the totals are 10+9=19 for A and 9+10=19 for B.
        lockIn(pager, 4)
        assertEquals("19-19", totals(page(pager, 4)))
        // Page 0 shows the same totals, so the totals cover the whole fight and not a single page.
        assertEquals("19-19", totals(page(pager, 0)))

        // Edit round 6: back to +/- with the locked score, out of the totals until locked again
        tap(btn(page(pager, 5), R.id.editScoreBtn))
        TestSupport.waitFor { page(pager, 5).findViewById<View>(R.id.scoreView).visibility == View.VISIBLE }
        p = page(pager, 5)
        assertEquals("10", text(p, R.id.fighterAScoreLbl))
        assertEquals("9", text(p, R.id.fighterBScoreLbl))
        // While round 6 is being edited it leaves the totals, so only round 5's 9-10 remains.
        assertEquals("9-10", totals(p))
        // B goes from 9 to 8, and after the lock the totals are 10+9=19 for A and 8+10=18 for B.
        tap(btn(p, R.id.fighterBBtnDown))
        lockIn(pager, 5)
        assertEquals("10 - 8", text(page(pager, 5), R.id.yourScoreLbl))
        assertEquals("19-18", totals(page(pager, 5)))

        // The rotate prompt is shown once only
        controller.pause().resume()
        TestSupport.waitFor { true }
        assertFalse(prompt.isShowing)
        // One tilt listener while shown, however often the screen resumed
        assertEquals(1, shadowOf(controller.get().getSystemService(Context.SENSOR_SERVICE) as SensorManager).listeners.size)

        // Stats tab: seven rows for both fighters
        tap(btn(view, R.id.statsBtn))
        // Switching to stats shows the stats list and hides the round pager.
        val stats = view.findViewById<RecyclerView>(R.id.statsRecyclerView)
        assertEquals(View.VISIBLE, stats.visibility)
        assertEquals(View.GONE, pager.visibility)
        // Each of the seven rows gives its label and then fighter A's and fighter B's values.
        fun rows() = (0 until 7).map { val r = page(stats, it); listOf(text(r, R.id.statValue), text(r, R.id.fighterAValue), text(r, R.id.fighterBValue)) }
        assertEquals(listOf(listOf("Age", "29", "31"), listOf("Fights", "27", "23"), listOf("Won", "24", "20"),
            listOf("By KO", "62%", "70%"), listOf("Rounds", "168", "120"), listOf("Height", "183 cm", "188 cm"),
            listOf("Reach", "190 cm", "196 cm")), rows())
        // Only the last row hides its divider.
        assertEquals(View.INVISIBLE, page(stats, 6).findViewById<View>(R.id.statDiv).visibility)

        // Missing values: "-" for age, height and reach, 0 for counts; no fighter leaves the side blank
        val adapter = stats.adapter as StatsAdapter
        // The expected rows below show this fighter's age, height and reach as "-" and its missing
        // counts as 0.
        adapter.fighterA = Fighter(9, "No", "Data", null, null, 2, null, null, 0, null, null)
        // With no fighter B, every B column is blank.
        adapter.fighterB = null
        assertEquals(listOf(listOf("Age", "-", ""), listOf("Fights", "2", ""), listOf("Won", "0", ""),
            listOf("By KO", "0%", ""), listOf("Rounds", "0", ""), listOf("Height", "-", ""), listOf("Reach", "-", "")), rows())
    }

    @Test
    fun refreshWhileUnderTheTutorialIsHarmless() {
        val main = openScoring(1012).get()
        val scoring = scoring(main)!!
        // Opening the tutorial removes the scoring fragment's view, and the wait below relies on
        // that.
        main.helpBtnPressed(scoring.requireView().findViewById(R.id.help_btn))
        TestSupport.waitFor { scoring.view == null }
        // A profile change reaches every fragment that observes the auth manager.
        scoring.profileUpdated()
        TestSupport.waitFor { main.findViewById<View>(R.id.loadingImage) == null }
    }

    @Test
    fun voteTheServerRefusesShowsItsMessage() {
        val pager = scoring(openScoring(1012).get())!!.requireView().findViewById<ViewPager2>(R.id.scoringPagerView)
        // Position 6 is round 7, while the live round is 6.
        tap(btn(page(pager, 6), R.id.enterBtn))
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Round 7 cannot be scored yet" }
        // The +/- view stays up because the round was never locked.
        assertEquals(View.VISIBLE, page(pager, 6).findViewById<View>(R.id.scoreView).visibility)
    }

    @Test
    fun socketMessagesDriveLiveRoundAndFansView() {
        // Fight 2012 has 5 scheduled rounds, as the "of 5" labels show.
        val view = scoring(openScoring(2012).get())!!.requireView()
        val pager = view.findViewById<ViewPager2>(R.id.scoringPagerView)
        val live = view.findViewById<View>(R.id.liveView)
        // Round 1 is locked so that page 0 shows the fans' view, which a later message updates.
        lockIn(pager, 0)
        val broker = MqttClient("tcp://127.0.0.3:1883", MqttClient.generateClientId(), MemoryPersistence())
        broker.connect()
        // Each message is JSON with a type and a data object, published on the fight's topic.
        fun publish(type: String, data: String) =
            broker.publish("/prod/fights/2012", MqttMessage("{\"type\":\"$type\",\"data\":$data}".toByteArray()))
        // The app subscribes once its IoT connection is up: repeat the first message until it lands
        var sent = 0L
        TestSupport.waitFor {
            // Republishes every 500 ms until the round label shows round 4.
            if (System.currentTimeMillis() - sent > 500) { publish("round_started", "{\"round\":4}"); sent = System.currentTimeMillis() }
            text(view, R.id.roundLbl) == "Round 4 of 5"
        }
        assertEquals(View.VISIBLE, live.visibility)
        // Ending the round hides the live marker but keeps the round label.
        publish("round_ended", "{\"round\":4}")
        TestSupport.waitFor { live.visibility == View.INVISIBLE }
        assertEquals("Round 4 of 5", text(view, R.id.roundLbl))
        // The update for round 1 reaches page 0: 33% for A and 67% for B.
        publish("fans_view_changed", "{\"round\":1,\"fans_view\":[33,67]}")
        TestSupport.waitFor { text(page(pager, 0).findViewById(R.id.scoreCardfansView), R.id.fighterBLbl) == "67%" }
        assertEquals("33%", text(page(pager, 0).findViewById(R.id.scoreCardfansView), R.id.fighterALbl))
        publish("round_started", "{\"round\":5}")
        TestSupport.waitFor { live.visibility == View.VISIBLE && text(view, R.id.roundLbl) == "Round 5 of 5" }
        // Finishing the fight hides the live marker again.
        publish("fight_finished", "{}")
        TestSupport.waitFor { live.visibility == View.INVISIBLE }
        broker.disconnect()
    }

    @Test
    fun socketServesSeveralTopicsOnOneConnection() {
        val main = TabsSupport.open(R.id.nav_discover)
        val broker = MqttClient("tcp://127.0.0.3:1883", MqttClient.generateClientId(), MemoryPersistence())
        broker.connect()
        val got = ArrayList<String>()
        // Registered under this test object and removed at the end; each arrival is stored as
        // topic plus the n value.
        SocketManager.addObserver(this) { topic, json -> got.add(topic + json.get("n").asString) }
        // Repeats a message until it lands, or fails when it never does.
        fun delivered(topic: String, n: String): Boolean {
            // Cleared so that only arrivals from this call count.
            got.clear()
            // Each pass publishes again and waits 100 ms; a timeout after 5000 ms throws, and
            // runCatching turns that into false.
            return runCatching { TestSupport.waitFor(5000) {
                broker.publish(topic, MqttMessage("{\"n\":\"$n\"}".toByteArray()))
                Thread.sleep(100)
                got.contains(topic + n)
            } }.isSuccess
        }
        SocketManager.subscribeTopic("/prod/fights/801", main)
        assertTrue(delivered("/prod/fights/801", "a"))
        // A second topic joins the same connection, and the first keeps arriving.
        SocketManager.subscribeTopic("/prod/fights/802", main)
        assertTrue(delivered("/prod/fights/802", "b"))
        assertTrue(delivered("/prod/fights/801", "c"))
        // Leaving one topic keeps the other.
        SocketManager.unsubscribeFromTopic("/prod/fights/801")
        assertTrue(delivered("/prod/fights/802", "d"))
        // False here means nothing arrived on the left topic within the 5 seconds.
        assertFalse(delivered("/prod/fights/801", "e"))
        SocketManager.unsubscribeFromTopic("/prod/fights/802")
        // The observer is removed so it stops collecting after the test.
        SocketManager.removeObserver(this)
        broker.disconnect()
    }
}
