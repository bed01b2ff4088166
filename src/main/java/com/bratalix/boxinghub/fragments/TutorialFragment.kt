/*
 * Inflates the tutorial layout and fills its ViewPager2 with a TutorialAdapter built from this
 * fragment and the app's package name. The fragment fetches nothing, so it marks itself as needing
 * no data.
 */
package com.bratalix.boxinghub.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager2.widget.ViewPager2
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.adapters.TutorialAdapter

/**
 * The scoring tutorial: one page per TutorialAdapter slide.
 */
class TutorialFragment : BaseFragment() {

    companion object {
        /**
         * Lets Java code call TutorialFragment.newInstance() directly, without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(): TutorialFragment { return TutorialFragment() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tutorial, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewNeedsData = false
        view.findViewById<ViewPager2>(R.id.tutorialPager).adapter = TutorialAdapter(this, requireContext().packageName)
    }
}
