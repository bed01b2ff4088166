/*
 * Supplies a RecyclerView with four tutorial pages, each showing a looping video above a title and
 * a message taken from the owning fragment's string resources. onBindViewHolder turns the adapter
 * position into a TutorialSlides entry by declaration order and hands it to the holder. The holder
 * stops any current playback, builds a video URI from a format string, the package name and a
 * per-slide file name, and then starts the video.
 */
package com.bratalix.boxinghub.adapters

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.inflate
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.fragments.TutorialFragment
import java.util.Locale

class TutorialAdapter(
    private val owner: TutorialFragment,
    private val packagename: String
): RecyclerView.Adapter<TutorialAdapter.TutorialHolder>() {

    /**
     * Raw values match the declaration order; EMaxTutorialSlides is a count rather than a page, so
     * getItemCount returns 4 and positions 0 to 3 map to the four real slides.
     */
    enum class TutorialSlides(val raw: Int) {
        ETutorialScoring(0),
        ETutorialKnockdown(1),
        ETutorialKnockdowns(2),
        ETutorialFouls(3),
        EMaxTutorialSlides(4)
    }

    class TutorialHolder(
        v: View,
        private val owner: TutorialFragment,
        private val packagename: String
    ): RecyclerView.ViewHolder(v) {

        private val view = v
        /**
         * Nullable lookup, so if the inflated layout has no such view every player call below is
         * skipped by the safe calls.
         */
        private val mVideoView: VideoView? = v.findViewById(R.id.tutorialVidView)

        fun setTutorialSlide(slide: TutorialSlides) {
            // media
            releasePlayer()
            initializePlayer(slide)

            // text views
            view.findViewById<TextView>(R.id.tutorialMsg).text = getTutorialMessage(slide)
            view.findViewById<TextView>(R.id.tutorialTitle).text = getTutorialTitle(slide)
        }

        private fun getMedia(mediaName: String): Uri {
            // The resource string is used as a format pattern whose two arguments are the package
            // name and the media name, in that order; Locale.ENGLISH keeps the formatting
            // independent of the device locale.
            return Uri.parse(String.format(
                Locale.ENGLISH,
                owner.getString(R.string.media_path),
                packagename,
                mediaName
            ))
        }

        private fun initializePlayer(slide: TutorialSlides) {
            val uri = getMedia(getTutorialVideoFilename(slide))
            mVideoView?.setVideoURI(uri)
            // Loops the clip: when playback ends the player seeks to 1 ms and starts again, so the
            // video repeats until stopPlayback is called.
            mVideoView?.setOnCompletionListener { mp ->
                mp.seekTo(1)
                mp.start()
            }
            mVideoView?.start()
        }

        private fun releasePlayer() {
            mVideoView?.stopPlayback()
        }

        private fun getTutorialTitle(slide: TutorialSlides): String {
            var title = ""
            // EMaxTutorialSlides has no branch and would leave the empty default, but it is never
            // bound because positions stop at 3.
            when (slide) {
                TutorialSlides.ETutorialScoring -> title = owner.getString(R.string.commonscore)
                TutorialSlides.ETutorialKnockdown -> title = owner.getString(R.string.knockdown)
                TutorialSlides.ETutorialKnockdowns -> title = owner.getString(R.string.doubleknockdown)
                TutorialSlides.ETutorialFouls -> title = owner.getString(R.string.pointdeduction)
            }
            return title
        }

        private fun getTutorialMessage(slide: TutorialSlides): String {
            var message = ""
            when (slide) {
                TutorialSlides.ETutorialScoring -> message =
                    owner.getString(R.string.tutorialscoring_msg)
                TutorialSlides.ETutorialKnockdown -> message =
                    owner.getString(R.string.tutorialknockdown_msg)
                TutorialSlides.ETutorialKnockdowns -> message =
                    owner.getString(R.string.tutorialknockdowns_msg)
                TutorialSlides.ETutorialFouls -> message =
                    owner.getString(R.string.tutorialfouls_msg)
            }
            return message
        }

        private fun getTutorialVideoFilename(slide: TutorialSlides): String {
            var filename = ""
            when (slide) {
                // Names follow slide order, so the slide at position 0 plays "tutorial_1" and the
                // slide at position 3 plays "tutorial_4".
                TutorialSlides.ETutorialScoring -> filename = "tutorial_1"
                TutorialSlides.ETutorialKnockdown -> filename = "tutorial_2"
                TutorialSlides.ETutorialKnockdowns -> filename = "tutorial_3"
                TutorialSlides.ETutorialFouls -> filename = "tutorial_4"
            }
            return filename
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialHolder {
        return TutorialHolder(parent.inflate(R.layout.item_tutorial, false), owner, packagename)
    }

    override fun getItemCount(): Int = TutorialSlides.EMaxTutorialSlides.raw

    override fun onBindViewHolder(holder: TutorialHolder, position: Int) {
        // Keeps this holder out of the recycled pool, so its VideoView is not reused for a
        // different slide.
        holder.setIsRecyclable(false)
        // Relies on the enum's declaration order; for example, position 2 gives
        // ETutorialKnockdowns, whose raw value is also 2.
        holder.setTutorialSlide(TutorialSlides.values()[position])
    }
}
