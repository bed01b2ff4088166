/*
 * Checks how SplashActivity routes a launch. Without a session it opens LandingActivity and drops
 * any link; with a session it opens MainActivity carrying the link's URI. launch() builds the
 * splash through setup, checks that it finished and returns the intent it started. A last test
 * watches the Branch SDK start its session and take a new intent.
 */
package com.bratalix.boxinghub

import android.content.Intent
import android.net.Uri
import com.bratalix.boxinghub.activities.LandingActivity
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The launcher and com.boxinghub links reach SplashActivity, which routes on the session. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val link = Uri.parse("com.boxinghub://o")

    private fun launch(intent: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun launchWithoutSessionOpensLanding() {
        // The app's launcher entry resolves to SplashActivity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launcher.component?.className)
        assertEquals(LandingActivity::class.java.name, launch(launcher).component?.className)
        // A link without a session lands too, and the link is not passed on.
        val landing = launch(Intent(Intent.ACTION_VIEW, link))
        assertEquals(LandingActivity::class.java.name, landing.component?.className)
        assertNull(landing.data)
    }

    @Test
    fun launchWithSessionOpensMainWithTheLink() {
        TestSupport.signIn(app)
        val view = Intent(Intent.ACTION_VIEW, link)
        // The link's VIEW intent also resolves to SplashActivity.
        assertEquals(SplashActivity::class.java.name, app.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        val main = launch(view)
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(link, main.data)
        // A plain launch passes no data on to MainActivity.
        assertNull(launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).data)
    }

    @Test
    fun branchSessionStartsOnStart() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, link)).setup()
        // No Branch server here: the listener logs the error it gets.
        TestSupport.waitFor { ShadowLog.getLogsForTag("BRANCH SDK").isNotEmpty() }
        // A new intent replaces the launch one before Branch re-initialises.
        val next = Intent(Intent.ACTION_VIEW, Uri.parse("com.boxinghub://n")).putExtra("branch_force_new_session", true)
        // newIntent with branch_force_new_session delivers a second link to the running splash.
        splash.newIntent(next)
        // The new intent replaces the one the activity was launched with.
        assertEquals(next.data, splash.get().intent.data)
    }
}
