/*
 * Exercises the profile side of the auth screen: with a stored session, opening it loads the
 * profile. The tests edit the profile, change the password, delete the account, sign out and
 * handle an expired token. Each test registers its own account with account() and signs it in
 * through TestSupport so a JWT is stored in prefs, then opens the screen with open(). Results are
 * checked on screen and by calling the stub backend directly with the stored token. Profile loads
 * and updates answer off the main thread, so the tests poll with waitFor.
 */
package com.selvabex.checkdauthmgr

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Switch
import com.bratalix.boxinghub.TestSupport
import com.bratalix.boxinghub.TestSupport.waitFor
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdauthmgr.fragments.cam_ChangePasswordFragment
import com.selvabex.checkdauthmgr.fragments.cam_ProfileFragment
import com.selvabex.checkdconfig.getStoredStringKey
import com.selvabex.checkdconfig.setStoredStringKey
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

/** With a session the auth screen opens the profile. Each test uses its own account. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    /**
     * Returns once the email field holds the account's address, which shows the profile request
     * has answered and filled the form.
     */
    private fun signedIn(prefix: String): Pair<String, cam_AuthActivity> {
        val email = account(prefix)
        TestSupport.signIn(RuntimeEnvironment.getApplication(), email, PW)
        val a = open()
        waitFor { view<EditText>(a, R.id.email_edit_text).text.toString() == email }
        return email to a
    }

    @Test
    fun profileLoadEditUpdateAndLinks() {
        val (_, a) = signedIn("prof")
        assertEquals("Profile", title(a))
        // The date field here uses dashes in day-month-year order, unlike the slashes on the
        // register screen, for the date that account() stored.
        assertEquals("Sam User 01-01-1990", listOf(R.id.first_name_edit_text, R.id.last_name_edit_text, R.id.date_picker_edit_text)
            .joinToString(" ") { view<EditText>(a, it).text })
        // Promotions reflects appcontact (true) and brands reflects facontact (false), as
        // account() registered them.
        assertTrue(view<Switch>(a, R.id.promotions_switch).isChecked)
        assertFalse(view<Switch>(a, R.id.brands_switch).isChecked)

        click(a, R.id.terms_btn)
        // Each link button starts a view intent whose data is the configured URL.
        assertEquals("https://content.example/app/links/tc.html", shadowOf(a).nextStartedActivity.dataString)
        click(a, R.id.privacy_btn)
        assertEquals("https://content.example/app/links/pp.html", shadowOf(a).nextStartedActivity.dataString)

        val token = jwt(a)
        a.findViewById<View>(R.id.update_btn).performClick()
        // This click is expected to do nothing, so there is no signal to wait for. A short sleep
        // plus idle gives any stray request time to land before the unchanged token is checked.
        Thread.sleep(300); idle()
        assertEquals(token, jwt(a)) // nothing changed, nothing sent

        type(a, R.id.first_name_edit_text, "Samuel")
        click(a, R.id.brands_switch)
        // After a real change the update succeeds with a toast and the screen closes.
        assertEquals("Profile updated.", toastAfter { a.findViewById<View>(R.id.update_btn).performClick() })
        waitFor { a.isFinishing }
        val p = profile(jwt(a))
        assertEquals("Samuel", p.getString("firstname"))
        assertTrue(p.getJSONObject("optins").getBoolean("appcontact") && p.getJSONObject("optins").getBoolean("facontact"))
        // The first name is also refreshed in prefs, not only on the backend.
        assertEquals("Samuel", a.getStoredStringKey("checkdauthfirstname"))
    }

    @Test
    fun closingBeforeTheProfileArrives() {
        TestSupport.signIn(RuntimeEnvironment.getApplication(), account("gone"), PW)
        // The activity is only created and started, then torn down while the profile request is
        // still in flight.
        val c = Robolectric.buildActivity(cam_AuthActivity::class.java).create().start()
        // The loader's parent is kept because the destroyed activity can no longer be searched.
        // Its detaching shows that the answer handler ran even after destroy.
        val loader = c.get().findViewById<View>(R.id.loadingImage).parent as View
        c.stop().destroy()
        waitFor { loader.parent == null } // the answer has come: its handler ran, then the loader went
    }

    @Test
    fun changePassword() {
        val (email, a) = signedIn("cpw")
        click(a, R.id.change_password_btn)
        assertTrue(top(a) is cam_ChangePasswordFragment)
        type(a, R.id.old_password_edit_text, PW)
        type(a, R.id.new_password_edit_text, "short")
        // The new password's length is checked locally first. The next case, with a wrong old
        // password, is rejected by the backend.
        assertEquals("New password must be at least 8 characters.", toastAfter { click(a, R.id.change_btn) })
        type(a, R.id.old_password_edit_text, "wrongpass1")
        type(a, R.id.new_password_edit_text, "secret123")
        assertEquals("Your current password is incorrect", toastAfter { click(a, R.id.change_btn) })
        type(a, R.id.old_password_edit_text, PW)
        assertEquals("Password updated.", toastAfter { click(a, R.id.change_btn) })
        idle()
        // After success the change-password fragment is popped back to the profile.
        assertTrue(top(a) is cam_ProfileFragment)
        // A result code of 0 means the backend now accepts the new password.
        assertEquals(0, login(email, "secret123"))
    }

    @Test
    fun deleteAccount() {
        val (email, a) = signedIn("del")
        click(a, R.id.delete_account_btn)
        type(a, R.id.password_edit_text, "wrongpass1")
        assertEquals("Password must be at least 8 characters.", toastAfter { click(a, R.id.delete_account_btn) })
        type(a, R.id.password_edit_text, PW)
        click(a, R.id.delete_account_btn)
        val done = dialog("Success")
        assertEquals("Your account has been deactivated.", shadowOf(done).message)
        press(done, DialogInterface.BUTTON_POSITIVE)
        // Confirming clears the stored JWT and closes the screen. The backend then refuses the old
        // credentials with code 2.
        assertNull(jwt(a))
        assertTrue(a.isFinishing)
        assertEquals(2, login(email, PW))
    }

    @Test
    fun signOutAsksThenRevokesTheSession() {
        val (_, a) = signedIn("so")
        val token = jwt(a)
        click(a, R.id.sign_out_btn)
        // The negative button cancels the sign-out, so the token and the screen both stay.
        press(dialog("Sign out"), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(token, jwt(a))
        assertFalse(a.isFinishing)
        click(a, R.id.sign_out_btn)
        press(dialog("Sign out"), DialogInterface.BUTTON_POSITIVE)
        assertNull(jwt(a))
        assertTrue(a.isFinishing)
        // The old token is also revoked on the backend. This polls until the user endpoint answers
        // it with code 6 instead of a profile.
        waitFor { TestSupport.call("GET", TestSupport.kAuthUrl + "user", null, token).getInt("code") == 6 }
    }

    @Test
    fun expiredSessionShowsMessageAndSignsOut() {
        // A token the backend will refuse is stored directly, so the screen starts in its
        // signed-in mode.
        RuntimeEnvironment.getApplication().setStoredStringKey("checkdauthjwt", "expired")
        val a = open()
        // The failed profile load gives a toast, but the screen stays open and usable.
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("Unauthorized: sign in again", ShadowToast.getTextOfLatestToast())
        click(a, R.id.change_password_btn)
        type(a, R.id.old_password_edit_text, PW)
        type(a, R.id.new_password_edit_text, "secret123")
        // A request with the refused token gives the session-expired toast, clears the JWT and
        // closes the screen.
        assertEquals("Your session has expired. Please sign in again.", toastAfter { click(a, R.id.change_btn) })
        waitFor { a.isFinishing }
        assertNull(jwt(a))
    }
}
