package com.bratalix.boxinghub

import android.content.Intent
import android.net.Uri
import com.bratalix.boxinghub.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test (surefire's default includes skip the name): starts the app the way a phone does and
 * prints what the first screen shows. Run it, with the stub backend up, by
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsession=1] [-Dlink=com.boxinghub://o]
 * -Dsession=1 signs known@example.com in first; -Dlink opens that link instead of the launcher icon.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("session") == "1") TestSupport.signIn(app)
        val intent = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).setPackage(app.packageName) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val resolved = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(SplashActivity::class.java.name, resolved)
        intent.setClassName(app, resolved)
        println("Intent: $intent")
        var activity = Screens.open(intent).get()
        println("Started ${activity.javaClass.simpleName}")
        while (activity.isFinishing) {
            activity = Screens.next(activity).get()
            println("Started ${activity.javaClass.simpleName}")
        }
        // Requests answer on their own threads: wait until the screen stops changing.
        var texts = Screens.texts(activity, onScreen = true)
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 20000
        while (System.currentTimeMillis() - stableSince < 2000 && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(100)
            Screens.texts(activity, onScreen = true).let { if (it != texts) { texts = it; stableSince = System.currentTimeMillis() } }
        }
        println("Screen ${activity.javaClass.simpleName} shows:")
        texts.forEach { println("  $it") }
    }
}
