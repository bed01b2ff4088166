package com.bratalix.boxinghub

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bratalix.boxinghub.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Shared by the shell tests and StartApp: what a user sees, and the screens the app starts. */
object Screens {
    /** The texts of the shown TextViews (buttons included), in layout order; onScreen: only those within the window. */
    fun texts(activity: Activity, onScreen: Boolean = false): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank() && (!onScreen || v.getGlobalVisibleRect(Rect()))) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    fun shows(activity: Activity, vararg texts: String) = TestSupport.waitFor { texts(activity).containsAll(texts.toList()) }

    /** The one shown view that reads text. */
    fun find(activity: Activity, text: String): View =
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single { it.isShown }

    fun click(activity: Activity, text: String) = find(activity, text).performClick()

    /** Builds and shows the activity an intent names, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun open(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    /** The next activity this one started, shown. */
    fun next(activity: Activity) =
        open(shadowOf(activity).nextStartedActivity ?: throw AssertionError("${activity.javaClass.simpleName} started nothing"))

    /** Signs known@example.com in; adds Picasso's provider, which Robolectric does not install from the manifest. */
    fun signIn() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        TestSupport.signIn(RuntimeEnvironment.getApplication())
    }

    fun signedInMain(): ActivityController<MainActivity> {
        signIn()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
