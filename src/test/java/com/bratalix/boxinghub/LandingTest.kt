/*
 * Covers the landing activity up to sign-in: the five-page tour with its dots, sign-in through the
 * auth module, and the exchange of the auth module's JWT for the scorecard API's own token. The
 * success path registers a fresh user on the stub auth API and signs in through cam_AuthActivity.
 * The failure path stores a token the scorecard API refuses and starts the exchange by calling the
 * observer directly.
 */
package com.bratalix.boxinghub

import android.widget.Button
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.bratalix.boxinghub.activities.LandingActivity
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.config.Prefs
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdauthmgr.utils.userHasSession
import com.selvabex.checkdconfig.setStoredStringKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The landing tour, sign-in and the odds-changer login exchange. */
@RunWith(RobolectricTestRunner::class)
class LandingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One dot per tour page, in page order.
     */
    private val dots = listOf(R.id.pagerDot1, R.id.pagerDot2, R.id.pagerDot3, R.id.pagerDot4, R.id.pagerDot5)

    @Test
    fun tourThenSignInOpensMain() {
        val controller = Robolectric.buildActivity(LandingActivity::class.java).setup()
        val landing = controller.get()
        val pager = landing.findViewById<ViewPager>(R.id.pager)
        val titles = listOf(R.string.landing_predictor_title, R.string.landing_scorecard_title,
            R.string.landing_reminders_title, R.string.landing_calendar_title, R.string.landing_news_title)
        assertEquals(5, pager.adapter!!.count)
        // Each page shows its own title and selects exactly its own dot.
        for (page in 0 until 5) {
            pager.currentItem = page
            Screens.shows(landing, app.getString(titles[page]))
            assertEquals(dots.map { it == dots[page] }, dots.map { landing.findViewById<android.view.View>(it).isSelected })
        }
        // nanoTime keeps the address unique, so registration does not clash with accounts from
        // earlier runs.
        val email = "landing${System.nanoTime()}@example.com"
        val userId = TestSupport.call("POST", TestSupport.kAuthUrl + "register", JSONObject().put("firstname", "Lee").put("lastname", "Land")
            .put("email", email).put("password", "secret123").put("dob", "1990-01-01").put("terms", true).put("brand", "oc").put("source", "ob")).getString("userid")
        Screens.click(landing, app.getString(R.string.landing_continue))
        val auth = Screens.next(landing).get() as cam_AuthActivity
        auth.findViewById<EditText>(R.id.email_edit_text).setText(email)
        auth.findViewById<EditText>(R.id.password_edit_text).setText("secret123")
        auth.findViewById<Button>(R.id.sign_in_btn).performClick()
        // Signing in finishes both the landing screen and the auth screen.
        TestSupport.waitFor { landing.isFinishing }
        assertTrue(auth.isFinishing)
        // After the exchange, Prefs holds the scorecard token and the user id that the register
        // call returned.
        assertTrue(Prefs(app).jwt!!.startsWith("sc-"))
        assertEquals(userId, Prefs(app).userId)
        assertEquals(MainActivity::class.java.name, shadowOf(landing).nextStartedActivity.component?.className)
        controller.pause().stop().destroy()
    }

    @Test
    fun refusedExchangeShowsToastAndSignsOut() {
        val controller = Robolectric.buildActivity(LandingActivity::class.java).setup()
        val landing = controller.get()
        // The auth module stores the JWT and tells its observers; the scorecard API refuses this one.
        app.setStoredStringKey("checkdauthjwt", "ua-expired")
        landing.authStatusChanged(true, "1001")
        TestSupport.waitFor { ShadowToast.getLatestToast() != null }
        assertEquals(app.getString(R.string.loginfailedpleasetryagain), ShadowToast.getTextOfLatestToast())
        // A refused exchange clears both the auth session and the stored token.
        assertFalse(app.userHasSession())
        assertNull(Prefs(app).jwt)
        // No activity starts, and landing stays open for another try.
        assertNull(shadowOf(landing).nextStartedActivity)
        assertFalse(landing.isFinishing)
        controller.pause().stop().destroy()
    }
}
