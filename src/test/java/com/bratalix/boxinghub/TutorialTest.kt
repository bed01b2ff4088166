/*
 * Checks that the scoring screen's help button opens a four-slide tutorial pager. Each slide has a
 * fixed title, a string resource message and a tutorial_N raw video that starts playing. When the
 * first clip finishes, its completion listener starts that clip playing again.
 */
package com.bratalix.boxinghub

import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.VideoView
import androidx.viewpager2.widget.ViewPager2
import com.bratalix.boxinghub.ScoringTest.Companion.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    @After fun close() = TabsSupport.close()

    @Test
    fun helpOpensFourSlidesWithLoopingVideos() {
        val main = ScoringTest.openScoring(1012).get()
        ScoringTest.scoring(main)!!.requireView().findViewById<View>(R.id.help_btn).performClick()
        // The pager appears some time after the click. The nullable lookup lets the wait poll
        // until the pager exists and has its adapter.
        TestSupport.waitFor { main.findViewById<ViewPager2?>(R.id.tutorialPager)?.adapter != null }
        val pager = main.findViewById<ViewPager2>(R.id.tutorialPager)
        assertEquals(4, pager.adapter!!.itemCount)
        val titles = listOf("Scoring a round", "Knockdown", "Double knockdown", "Point deduction")
        val messages = listOf(R.string.tutorialscoring_msg, R.string.tutorialknockdown_msg, R.string.tutorialknockdowns_msg, R.string.tutorialfouls_msg)
        for (i in 0..3) {
            val slide = ScoringTest.page(pager, i)
            assertEquals(titles[i], text(slide, R.id.tutorialTitle))
            assertEquals(main.getString(messages[i]), text(slide, R.id.tutorialMsg))
            val video = shadowOf(slide.findViewById<VideoView>(R.id.tutorialVidView))
            // Slide i plays raw/tutorial_(i+1), so the first slide plays tutorial_1 and the fourth
            // plays tutorial_4.
            assertEquals("android.resource://com.bratalix.boxinghub/raw/tutorial_${i + 1}", video.videoURIString)
            assertEquals(ShadowVideoView.START, video.currentVideoState)
        }
        // At its end a clip starts over
        val uri = Uri.parse("android.resource://com.bratalix.boxinghub/raw/tutorial_1")
        // Registers a 1000 ms duration with no preparation delay for that data source, so the
        // shadow MediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The player is started and then paused, so isPlaying can only become true again through
        // the completion listener.
        val player = MediaPlayer().apply { setDataSource(main, uri); prepare(); start(); pause() }
        shadowOf(ScoringTest.page(pager, 0).findViewById<VideoView>(R.id.tutorialVidView)).onCompletionListener.onCompletion(player)
        // A condition that is already true makes waitFor idle the main looper once, which runs
        // anything the listener posted.
        TestSupport.waitFor { true }
        assertTrue(player.isPlaying)
        assertEquals(1, player.currentPosition)
    }
}
