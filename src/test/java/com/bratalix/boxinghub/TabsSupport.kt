package com.bratalix.boxinghub

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bratalix.boxinghub.activities.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Opens MainActivity's bottom tabs and reads their lists, for the Discover, fight and offers tests. */
object TabsSupport {
    const val CUSTOM_TAB = "android.support.customtabs.extra.SESSION"
    val opened = ArrayList<ActivityController<MainActivity>>()

    /** Destroys the activities a test opened, so their fragments ignore later sign-ins and answers. */
    fun close() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    /** Starts MainActivity as SplashActivity does, with a session for email unless it is null, and selects a tab. */
    fun open(tab: Int, email: String? = "known@example.com"): MainActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        email?.let { TestSupport.signIn(RuntimeEnvironment.getApplication(), it) }
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().also { opened.add(it) }.get()
        main.findViewById<BottomNavigationView>(R.id.navigationView).findViewById<View>(tab).performClick()
        return main
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Fragment> frag(host: () -> androidx.fragment.app.FragmentManager, tag: String): T {
        TestSupport.waitFor { host().findFragmentByTag(tag)?.view != null }
        return host().findFragmentByTag(tag) as T
    }

    fun row(list: RecyclerView, pos: Int): View {
        TestSupport.waitFor { list.findViewHolderForAdapterPosition(pos) != null }
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** Pulls to refresh: starts the spinner and calls the listener the fragment set, as the gesture does. */
    fun pull(swipe: SwipeRefreshLayout) {
        swipe.isRefreshing = true
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
