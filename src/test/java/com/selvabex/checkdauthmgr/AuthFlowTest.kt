/*
 * Drives the auth screen end to end under Robolectric against the stub backend. Each test types
 * into fields, clicks buttons and reads the resulting toasts, dialogs and started intents. Every
 * test opens a fresh cam_AuthActivity through the AuthKit helpers, which launch it the way the
 * app's entry call does. Most tests end by reading the stored JWT and fetching the profile from
 * the backend, which proves the session belongs to the expected account. Facebook tests set
 * LoginManager's next email before clicking, and the @After hook puts it back because that value
 * lives on a shared singleton. Twitter tests pass the stub's redirect to the fragment's
 * WebViewClient by hand, because the WebView loads nothing here.
 */
package com.selvabex.checkdauthmgr

import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.bratalix.boxinghub.TestSupport
import com.bratalix.boxinghub.TestSupport.waitFor
import com.facebook.login.LoginManager
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdauthmgr.fragments.cam_LinkAccountsFragment
import com.selvabex.checkdauthmgr.fragments.cam_LoginFragment
import com.selvabex.checkdauthmgr.fragments.cam_RegisterFragment
import com.selvabex.checkdauthmgr.fragments.cam_TwitterWebFragment
import com.selvabex.checkdconfig.getStoredStringKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** Sign in, register, complete profile, forgot password, Facebook and Twitter, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {

    @Test
    fun signInWithEmailAndPassword() {
        // account() registers a fresh address through the API, using PW and the first name it
        // sets, so the stored first name can be checked against that name at the end.
        val email = account("si")
        val a = open()
        assertEquals("Sign in", title(a))
        type(a, R.id.email_edit_text, email)
        type(a, R.id.password_edit_text, "wrongpass")
        // A wrong password must produce a toast and leave the screen open. The correct password is
        // then typed into the same fields.
        assertEquals("Incorrect e-mail address or password", toastAfter { click(a, R.id.sign_in_btn) })
        assertFalse(a.isFinishing)
        type(a, R.id.password_edit_text, PW)
        click(a, R.id.sign_in_btn)
        // Sign-in answers asynchronously, so waitFor polls until the activity finishes, which
        // happens only once the session is stored.
        waitFor { a.isFinishing }
        // The stored JWT is sent to the stub's user endpoint. The returned email shows that the
        // token belongs to this account and is not left over from another test.
        assertEquals(email, profile(jwt(a)).getString("email"))
        assertEquals("Sam", a.getStoredStringKey("checkdauthfirstname"))
    }

    @Test
    fun signInChecksFieldsAndHelpEmail() {
        val a = open()
        type(a, R.id.email_edit_text, "known.example.com")
        type(a, R.id.password_edit_text, PW)
        // The invalid cases run in order: a malformed address first, then a password with outer
        // spaces, and only then an address the backend does not know.
        assertEquals("Please enter a valid email address.", toastAfter { click(a, R.id.sign_in_btn) })
        type(a, R.id.email_edit_text, "known@example.com")
        type(a, R.id.password_edit_text, " secret1 ")
        // The padded password is 9 characters long but gets the length toast, so the outer spaces
        // are not counted toward the minimum of 8.
        assertEquals("Password must be at least 8 characters.", toastAfter { click(a, R.id.sign_in_btn) })
        type(a, R.id.email_edit_text, "nobody@example.com")
        type(a, R.id.password_edit_text, PW)
        // Input that passes the local checks reaches the backend, and its error text is what the
        // toast shows.
        assertEquals("No account found for that e-mail address", toastAfter { click(a, R.id.sign_in_btn) })

        a.findViewById<View>(R.id.help_btn).performClick()
        // The help button starts a chooser, so the real mail intent is taken out of its
        // EXTRA_INTENT.
        val mail = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // Only the prefix is checked. The address is URL-encoded (@ becomes %40), and the subject
        // after it is not fixed by this test.
        assertTrue(mail.data.toString().startsWith("mailto:feedback%40company.example?subject="))
    }

    @Test
    fun registerNewAccount() {
        val a = open()
        click(a, R.id.register_btn)
        assertEquals("Register", title(a))
        // The terms label is a Spanned carrying URLSpans. Mapping each span's covered text to its
        // URL checks the wording and the target of all three links in one assertion.
        val terms = view<TextView>(a, R.id.terms_details_label).text as Spanned
        val links = terms.getSpans(0, terms.length, URLSpan::class.java)
            .associate { terms.subSequence(terms.getSpanStart(it), terms.getSpanEnd(it)).toString() to it.url }
        assertEquals(mapOf("Terms and Conditions" to "https://content.example/app/links/tc.html",
            "Privacy Policy" to "https://content.example/app/links/pp.html",
            "Cookie Policy" to "https://content.example/app/links/cp.html"), links)

        // nanoTime makes the address unique for each run, so registration never hits the
        // duplicate-email error.
        val email = "reg${System.nanoTime()}@example.com"
        type(a, R.id.first_name_edit_text, "Ann")
        type(a, R.id.last_name_edit_text, "Lee")
        type(a, R.id.email_edit_text, email)
        type(a, R.id.password_edit_text, PW)
        // The date of birth is required: with every other field filled, submitting without it
        // gives this toast and sends nothing.
        assertEquals("Must enter a date of birth", toastAfter { click(a, R.id.sign_up_btn) })
        pickDob(a)
        // The field shows day/month/year, while the profile asserted below holds year-month-day,
        // so the two formats differ on purpose.
        assertEquals("06/05/1985", view<EditText>(a, R.id.date_picker_edit_text).text.toString())
        // Toggling the promotions switch sets appcontact. facontact stays false because its switch
        // is never touched.
        click(a, R.id.promotions_switch)
        click(a, R.id.sign_up_btn)
        waitFor { a.isFinishing }
        val p = profile(jwt(a))
        // Joining four profile fields into one string checks them in a single assertion and shows
        // all of them if it fails.
        assertEquals("Ann Lee $email 1985-05-06", "${p["firstname"]} ${p["lastname"]} ${p["email"]} ${p["dob"]}")
        val optins = p.getJSONObject("optins")
        // terms is expected to be true although no terms control is clicked, so signing up itself
        // records acceptance.
        assertTrue(optins.getBoolean("terms") && optins.getBoolean("appcontact") && !optins.getBoolean("facontact"))
    }

    @Test
    fun registerChecksNamesAndDuplicateEmail() {
        val a = open()
        click(a, R.id.register_btn)
        type(a, R.id.last_name_edit_text, "Lee")
        type(a, R.id.email_edit_text, account("dup"))
        type(a, R.id.password_edit_text, PW)
        pickDob(a)
        // With the first name empty, validation stops the request. Once the name is filled, the
        // request goes out and the backend reports the address that account() already registered.
        assertEquals("First name must be 1 to 40 characters.", toastAfter { click(a, R.id.sign_up_btn) })
        type(a, R.id.first_name_edit_text, "Ann")
        assertEquals("This email address is already in use.", toastAfter { click(a, R.id.sign_up_btn) })
        assertFalse(a.isFinishing)
    }

    @Test
    fun forgotPasswordSendsReminder() {
        val a = open()
        click(a, R.id.forgot_password_btn)
        type(a, R.id.email_edit_text, "nobody@example.com")
        // The forgot-password screen reuses the email_edit_text id, so type() finds its field
        // through the top fragment.
        assertEquals("No account found for that e-mail address", toastAfter { click(a, R.id.send_reminder_btn) })
        type(a, R.id.email_edit_text, "known@example.com")
        click(a, R.id.send_reminder_btn)
        // dialog() polls for a showing AlertDialog with this title, because the reminder answer
        // arrives asynchronously.
        val sent = dialog("Success")
        assertEquals("We have sent you an email to reset your password.", shadowOf(sent).message)
        press(sent, DialogInterface.BUTTON_POSITIVE)
        // Confirming the success dialog pops back to the login fragment.
        assertTrue(top(a) is cam_LoginFragment)
    }

    /** Without a network the request is not sent; the loader shown for it must go too. */
    @Test
    fun signInOfflineTakesTheLoaderDown() {
        val a = open()
        // A null active network makes the connectivity check fail before any request is built.
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        type(a, R.id.email_edit_text, "known@example.com")
        type(a, R.id.password_edit_text, PW)
        assertEquals("No network connection.", toastAfter { click(a, R.id.sign_in_btn) })
        // The loader view must be detached and its dialog hidden. With no request in flight,
        // nothing else would ever remove it.
        assertNull(a.findViewById<View>(R.id.loadingImage))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** The loader is one for the app; each screen that shows it must get it in its own window. */
    @Test
    fun loaderShowsOnTheScreenThatAsks() {
        // The loop runs twice so that the second activity is the one that must own the loader's
        // window. A dialog still tied to the first, finished activity would fail assertSame.
        repeat(2) {
            val a = open()
            type(a, R.id.email_edit_text, "nobody@example.com")
            type(a, R.id.password_edit_text, PW)
            toastAfter { click(a, R.id.sign_in_btn) }
            // The dialog's context wraps the activity, so the wrapper's baseContext is what gets
            // compared.
            assertSame(a, (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
            a.finish()
        }
    }

    @After
    fun restoreFacebookAccount() {
        LoginManager.getInstance().nextEmail = "fbuser@example.com" // the stand-in's default, shared by the whole run
    }

    /**
     * Sets the email LoginManager will return for the next login, opens the screen and taps the
     * Facebook button. Each caller waits for its own outcome.
     */
    private fun facebook(email: String?): cam_AuthActivity {
        LoginManager.getInstance().nextEmail = email
        return open().also { click(it, R.id.facebook_btn) }
    }

    @Test
    fun facebookSignInAndCompleteProfile() {
        val known = facebook("fbfan@example.com")
        // The first address already has an account on the backend, so the flow ends straight in
        // sign-in.
        waitFor { known.isFinishing }
        assertEquals("fbfan@example.com", profile(jwt(known)).getString("email"))
        // Clearing the prefs drops the session, so the next open() shows sign-in instead of the
        // profile.
        known.getSharedPreferences("checkdprefs", 0).edit().clear().commit()

        val email = "fb.new${System.nanoTime()}@example.com"
        val a = facebook(email)
        // An unknown address leads to the register fragment in complete-profile mode, pre-filled
        // from the Facebook data with the password field hidden. Only a date of birth is then
        // needed.
        waitFor { top(a) is cam_RegisterFragment }
        assertEquals("Complete profile", title(a))
        assertEquals("Fb", view<EditText>(a, R.id.first_name_edit_text).text.toString())
        assertEquals(email, view<EditText>(a, R.id.email_edit_text).text.toString())
        assertEquals(View.GONE, view<View>(a, R.id.password_edit_text).visibility)
        pickDob(a)
        click(a, R.id.sign_up_btn)
        waitFor { a.isFinishing }
        assertEquals("1985-05-06", profile(jwt(a)).getString("dob"))
    }

    @Test
    fun facebookLinksAccountWhenEmailIsUsed() {
        val email = account("fblink")
        val a = facebook(email)
        // account() already registered this address with PW, so the Facebook login finds it in use
        // and asks for that password before linking.
        waitFor { top(a) is cam_LinkAccountsFragment }
        assertEquals("An account already exists for $email. Enter its password to link your accounts.",
            view<TextView>(a, R.id.explanation_label).text.toString())
        type(a, R.id.password_edit_text, "wrongpass")
        // A wrong password keeps the link screen open and shows a toast. The right password
        // finishes with a session for the existing account.
        assertEquals("Incorrect password", toastAfter { click(a, R.id.ok_btn) })
        type(a, R.id.password_edit_text, PW)
        click(a, R.id.ok_btn)
        waitFor { a.isFinishing }
        assertEquals(email, profile(jwt(a)).getString("email"))
    }

    @Test
    fun linkAccountsSendsReminderWithoutPassword() {
        val a = facebook(account("fbrem"))
        waitFor { top(a) is cam_LinkAccountsFragment }
        // The reminder is requested with the password field left empty.
        click(a, R.id.send_reminder_btn)
        assertEquals("We have sent you an email to reset your password.", shadowOf(dialog("Success")).message)
    }

    @Test
    fun linkAccountsAfterRotation() {
        val email = account("fbrot")
        LoginManager.getInstance().nextEmail = email
        // start() keeps the controller so the activity can later be rebuilt as a rotation would.
        val c = start()
        click(c.get(), R.id.facebook_btn)
        waitFor { top(c.get()) is cam_LinkAccountsFragment }
        // recreate() destroys and rebuilds the activity. single() then requires exactly one link
        // fragment afterwards, so a duplicate added on restore would fail the test.
        val a = c.recreate().get()
        val link = a.supportFragmentManager.fragments.filterIsInstance<cam_LinkAccountsFragment>().single().requireView()
        // The rebuilt fragment must still know the address, which shows its state survived the
        // rebuild.
        assertTrue(link.findViewById<TextView>(R.id.explanation_label).text.contains(email))
        link.findViewById<EditText>(R.id.password_edit_text).setText(PW)
        link.findViewById<View>(R.id.ok_btn).performClick()
        waitFor { a.isFinishing }
        assertEquals(email, profile(jwt(a)).getString("email"))
    }

    /**
     * The WebView loads no pages under Robolectric: the stub's authorise page is followed with
     * HttpURLConnection without redirects, and its callback URL goes to the fragment's WebViewClient
     * as the WebView would hand it over.
     */
    private fun twitter(user: String, rotate: Boolean = false): cam_AuthActivity {
        val c = start()
        click(c.get(), R.id.twitter_btn)
        waitFor { top(c.get()) is cam_TwitterWebFragment }
        assertEquals("Twitter", title(c.get()))
        // With rotate set, the activity is rebuilt after the Twitter fragment appears, so the
        // callback goes to the restored fragment's client.
        val a = if (rotate) c.recreate().get() else c.get()
        val web = view<WebView>(a, R.id.twitter_web_view)
        // lastLoadedUrl is the authorise URL that the fragment asked the WebView to load.
        val page = shadowOf(web).lastLoadedUrl
        assertTrue(page.startsWith(TestSupport.kAuthUrl + "twitter/authorize?oauth_token="))
        val client = shadowOf(web).webViewClient
        // The client must not take over the authorise page itself, or the login page would never
        // be shown.
        assertFalse(client.shouldOverrideUrlLoading(web, page))
        // The user parameter tells the stub which account to answer for. With redirects off, the
        // Location header carries the callback URL.
        val answer = URL("$page&user=$user").openConnection() as HttpURLConnection
        answer.instanceFollowRedirects = false
        // Returning true means the client has taken the callback and starts the sign-in on its
        // own.
        assertTrue(client.shouldOverrideUrlLoading(web, answer.getHeaderField("Location")))
        return a
    }

    @Test
    fun twitterSignIn() {
        val a = twitter("tweeter@example.com")
        waitFor { a.isFinishing }
        assertEquals("tweeter@example.com", profile(jwt(a)).getString("email"))
    }

    @Test
    fun twitterSignInAfterRotation() {
        val a = twitter("tweeter@example.com", rotate = true)
        waitFor { a.isFinishing }
        assertEquals("tweeter@example.com", profile(jwt(a)).getString("email"))
    }

    @Test
    fun twitterLinksAccountWhenEmailIsUsed() {
        val email = account("twlink")
        // The address is already registered, so the Twitter path also ends in the link screen.
        val a = twitter(email)
        waitFor { top(a) is cam_LinkAccountsFragment }
        type(a, R.id.password_edit_text, PW)
        click(a, R.id.ok_btn)
        waitFor { a.isFinishing }
        assertEquals(email, profile(jwt(a)).getString("email"))
    }
}
