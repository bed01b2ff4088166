/*
 * Hosts the sign-in and account screens in one fragment container, opening on a profile screen
 * when a session exists and on a login screen otherwise, and passes user actions from those
 * fragments to CheckdAuthMgr. Facebook login results reach a callback through a CallbackManager
 * that onActivityResult feeds. Screens change through three transactions: setFragment adds with no
 * back stack entry, pushFragment replaces the current fragment with sideways slides, and
 * presentFragment stacks on top with vertical slides. Each back stack change re-reads the top
 * fragment's flags to update the title and bar buttons. The activity listens to CheckdAuthMgr only
 * between onResume and onPause, and it closes on any auth status change.
 */
package com.selvabex.checkdauthmgr.activities

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.FragmentManager
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.R
import com.selvabex.checkdauthmgr.data.SignInProfile
import com.selvabex.checkdauthmgr.fragments.cam_BaseAuthFragment
import com.selvabex.checkdauthmgr.fragments.cam_ChangePasswordFragment
import com.selvabex.checkdauthmgr.fragments.cam_DeleteAccountFragment
import com.selvabex.checkdauthmgr.fragments.cam_ForgotPasswordFragment
import com.selvabex.checkdauthmgr.fragments.cam_LinkAccountsFragment
import com.selvabex.checkdauthmgr.fragments.cam_LoginFragment
import com.selvabex.checkdauthmgr.fragments.cam_ProfileFragment
import com.selvabex.checkdauthmgr.fragments.cam_RegisterFragment
import com.selvabex.checkdauthmgr.fragments.cam_TwitterWebFragment
import com.selvabex.checkdauthmgr.utils.userHasSession
import com.selvabex.checkdconfig.showToast
import com.selvabex.checkdloadingview.CheckdLoadingView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class cam_AuthActivity: AppCompatActivity(), CheckdAuthMgr.AuthObserver {

    /**
     * Created in onCreate and given every activity result, so the Facebook SDK can reach the
     * callback registered there.
     */
    private lateinit var callbackManager: CallbackManager
    /**
     * Set by other code; at the next onPause the flag is cleared and CheckdAuthMgr.unauthorise
     * runs once.
     */
    var shouldUnauthorise = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cam_activity_auth)

        try {
            callbackManager = CallbackManager.Factory.create()

            val manager = LoginManager.getInstance()

            manager.registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult?) {
                    // A null result is ignored; only a non-null one shows the loading view and
                    // goes to CheckdAuthMgr.
                    if (loginResult != null) {
                        showLoadingView()

                        CheckdAuthMgr.facebookLogin(this@cam_AuthActivity, loginResult)
                    }
                }

                // Hides the loading view that facebookBtnPressed showed before starting the SDK
                // login.
                override fun onCancel() {
                    dismissLoadingView()
                }

                override fun onError(exception: FacebookException) {
                    // Falls back to fixed text when the exception carries no localized message.
                    val msg = exception.localizedMessage
                    if (msg != null) {
                        this@cam_AuthActivity.showToast(msg)
                    } else {
                        this@cam_AuthActivity.showToast("Unknown error")
                    }
                }
            })
        } catch (ex: Exception) {
            // A failure while setting up Facebook is only printed; the rest of the screen setup
            // still runs.
            ex.printStackTrace()
        }

        setupOSBars()
        setColours()
        setupOnClickListeners()
        loadInitialFragment()

        // Fires after push, present and pop, so the bar always matches the top fragment; the first
        // fragment is added without a back stack entry and gets its setupNav call directly.
        supportFragmentManager.addOnBackStackChangedListener(object: FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                val frag = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

                if (frag != null) {
                    // Every fragment put in the container must extend cam_BaseAuthFragment,
                    // because this cast is unchecked.
                    setupNav(frag as cam_BaseAuthFragment)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pass the activity result back to the Facebook SDK
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()

        // Registered only while in the foreground, so auth changes while paused do not finish the
        // activity through this observer.
        CheckdAuthMgr.addObs(this)
    }

    override fun onPause() {
        super.onPause()

        CheckdAuthMgr.removeObs(this)

        if (shouldUnauthorise) {
            // Cleared before the call so a later pause does not unauthorise again.
            shouldUnauthorise = false

            CheckdAuthMgr.unauthorise(this)
        }
    }

    /// public

    internal fun showLoadingView() {
        // runOnUiThread runs the block at once on the main thread and posts it from any other
        // thread, so SDK and manager callbacks can call this.
        runOnUiThread {
            // Attaches the loading view to the window's root content view, covering the whole
            // screen.
            CheckdLoadingView.show(this, findViewById(android.R.id.content))
        }
    }

    internal fun dismissLoadingView() {
        runOnUiThread {
            CheckdLoadingView.hide()
        }
    }

    /// private

    // initial

    private fun loadInitialFragment() {
        val frag: cam_BaseAuthFragment =
            if (this.userHasSession()) {
                // For example, a user with a session opens on the profile screen, and a new user
                // opens on the login screen.
                cam_ProfileFragment.getInstance(this)
            } else {
                cam_LoginFragment.getInstance(this)
            }

        // setFragment adds no back stack entry, so the listener in onCreate does not fire and
        // setupNav is called here.
        setFragment(frag)
        setupNav(frag)
    }

    // nav

    /// Set colours
    private fun setColours() {
        val model = CheckdAuthMgr.authModel

        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. Here the
        // primary colour tints the top bar, background view and status bar, and the secondary
        // colour sets the text and the update button.
        DrawableCompat.setTint(findViewById<LinearLayout>(R.id.top_bar).background, Color.parseColor(model.primaryColour))
        findViewById<Button>(R.id.help_btn).setTextColor(Color.parseColor(model.secondaryColour))
        findViewById<TextView>(R.id.title_text_view).setTextColor(Color.parseColor(model.secondaryColour))
        DrawableCompat.setTint(findViewById<View>(R.id.bg_view).background, Color.parseColor(model.primaryColour))
        DrawableCompat.setTint(findViewById<Button>(R.id.update_btn).background, Color.parseColor(model.secondaryColour))
        findViewById<TextView>(R.id.title_text_view).setTextColor(Color.parseColor(model.secondaryColour))
    }

    /// Setup onclick listeners
    private fun setupOnClickListeners() {
        // help btn
        findViewById<Button>(R.id.help_btn)
            .setOnClickListener {
                helpBtnPressed()
            }

        // back btn
        findViewById<ImageButton>(R.id.back_btn)
            .setOnClickListener {
                // The back button and the background view both go through onBackPressed, which
                // pops the last pushed or presented fragment, or finishes the activity when the
                // back stack is empty.
                dismissCurrentFragment()
            }

        // close btn
        findViewById<ImageButton>(R.id.close_btn)
            .setOnClickListener {
                finish()
            }

        // bg view
        findViewById<View>(R.id.bg_view)
            .setOnClickListener {
                dismissCurrentFragment()
            }

        // update btn
        findViewById<Button>(R.id.update_btn)
            .setOnClickListener {
                updateButtonPressed()
            }
    }

    /// Setup nav
    private fun setupNav(fragment: cam_BaseAuthFragment) {
        // title text view
        val textView = findViewById<TextView>(R.id.title_text_view)
        // The title and the five visibility flags all come from the fragment, so each screen sets
        // its own bar.
        textView.text = fragment.title

        // bg view

        findViewById<View>(R.id.bg_view).visibility =
            if (fragment.showsBgView) View.VISIBLE
            else View.GONE

        // help btn

        findViewById<Button>(R.id.help_btn).visibility =
            if (fragment.showsHelp) View.VISIBLE
            else View.GONE

        // back btn

        findViewById<ImageButton>(R.id.back_btn).visibility =
            if (fragment.showsBackBtn) View.VISIBLE
            else View.GONE

        // close btn

        findViewById<ImageButton>(R.id.close_btn).visibility =
            if (fragment.showsClose) View.VISIBLE
            else View.GONE

        // update btn

        findViewById<Button>(R.id.update_btn).visibility =
            if (fragment.showsUpdateBtn) View.VISIBLE
            else View.GONE
    }

    // os bars

    /// Setup OS bars
    private fun setupOSBars() {
        supportActionBar?.hide()

        // Window.statusBarColor exists only from API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(CheckdAuthMgr.authModel.primaryColour)
        }
    }

    // fragments

    /// Push fragment
    private fun pushFragment(fragment: cam_BaseAuthFragment) {
        // The four animations are enter, exit, pop enter and pop exit, so going back slides the
        // old screen in from the left.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.cam_slidein_fromright,
                                 R.anim.cam_slideout_toleft,
                                 R.anim.cam_slidein_fromleft,
                                 R.anim.cam_slideout_toright)
            .replace(findViewById<FragmentContainerView>(R.id.fragmentContainer).id, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    /// set fragment
    private fun setFragment(fragment: cam_BaseAuthFragment) {
        supportFragmentManager
            .beginTransaction()
            .add(findViewById<FragmentContainerView>(R.id.fragmentContainer).id, fragment)
            .commitAllowingStateLoss()
    }

    /// Present fragment
    private fun presentFragment(fragment: cam_BaseAuthFragment) {
        // Adds instead of replacing, so the screen beneath stays in the container while the new
        // one slides up over it; findFragmentById returns the most recently added fragment, so
        // setupNav still reads the new one.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.cam_slidein_up,
                                 R.anim.cam_slidein_down,
                                 R.anim.cam_slideout_down,
                                 R.anim.cam_slideout_up)
            .add(findViewById<FragmentContainerView>(R.id.fragmentContainer).id, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    // observers

    /// Auth status changed
    override fun authStatusChanged(signedIn: Boolean, userId: String?) {
        // Closes the screen for every status change, whatever signedIn and userId hold.
        this.finish()
    }

    /// Profile updated
    override fun profileUpdated() {
        // Keeps the interface's default behaviour; profile updates do not change this screen.
        super.profileUpdated()
    }

    // events

    /// Dismiss cur frag
    internal fun dismissCurrentFragment() {
        runOnUiThread {
            this.onBackPressed()
        }
    }

    /// Complete incomplete profile
    internal fun completeIncompleteProfile(incompleteProfile: SignInProfile?) {
        // A null profile gives the same blank registration screen as registerBtnPressed.
        pushFragment(cam_RegisterFragment.getInstance(this, incompleteProfile))
    }

    /// Show twitter login screen
    internal fun showTwitterLoginScreen(url: String) {
        runOnUiThread {
            // Posted to the main thread because the Twitter login URL may arrive from a background
            // callback.
            pushFragment(cam_TwitterWebFragment.getInstance(this, url))
        }
    }

    /// Accounts need linking
    internal fun accountsNeedLinking(email: String, token: String, tokenSecret: String?) {
        presentFragment(cam_LinkAccountsFragment.getInstance(this, email, token, tokenSecret))
    }

    /// Twitter token received
    internal fun twitterTokenReceived(token: String, verifier: String) {
        // Pops the Twitter web screen first, then gives CheckdAuthMgr the token and verifier.
        dismissCurrentFragment()

        CheckdAuthMgr.handleTwitterResponse(this, token, verifier)
    }

    /// Register btn pressed
    internal fun registerBtnPressed() {
        pushFragment(cam_RegisterFragment.getInstance(this, null))
    }

    /// Forgot password btn pressed
    internal fun forgotPasswordBtnPressed() {
        presentFragment(cam_ForgotPasswordFragment.getInstance(this))
    }

    /// Facebook btn pressed
    internal fun facebookBtnPressed() {
        // Shown before the SDK takes over; onSuccess goes on with it and onCancel hides it.
        showLoadingView()

        LoginManager
            .getInstance()
            .logInWithReadPermissions(this, listOf("public_profile", "email"))
    }

    /// Twitter btn pressed
    internal fun twitterBtnPressed() {
        CheckdAuthMgr.twitterLogin(this)
    }

    /// Terms btn pressed
    internal fun termsButtonPressed() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(CheckdAuthMgr.authModel.termsLink)
        startActivity(intent)
    }

    /// Privacy btn pressed
    internal fun privacyButtonPressed() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(CheckdAuthMgr.authModel.privacyLink)
        startActivity(intent)
    }

    /// Delete account btn pressed
    internal fun deleteAccountButtonPressed() {
        presentFragment(cam_DeleteAccountFragment.getInstance(this))
    }

    /// Change password btn pressed
    internal fun changePasswordButtonPressed() {
        presentFragment(cam_ChangePasswordFragment.getInstance(this))
    }

    // helpers

    /// help btn pressed
    private fun helpBtnPressed() {
        val intent = Intent(Intent.ACTION_SENDTO)
        // Address and subject are percent-encoded, so a subject of "Need help" becomes
        // "Need%20help" in the mailto URI.
        intent.data = Uri.parse("mailto:${Uri.encode(CheckdAuthMgr.authModel.helpEmailAddress)}?subject=${Uri.encode(CheckdAuthMgr.authModel.helpEmailSubject)}")
        // The chooser lists only apps that handle mailto links, because of ACTION_SENDTO.
        startActivity(Intent.createChooser(intent, "Select Email Client"))
    }

    /// update btn pressed
    private fun updateButtonPressed() {
        // Acts only when the top fragment is a cam_ProfileFragment whose verifyProfileUpdate
        // returns true; otherwise the press does nothing.
        val frag = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

        if (frag != null) {
            val profileFrag = frag as? cam_ProfileFragment

            if (profileFrag != null) {
                if (profileFrag.verifyProfileUpdate()) {
                    CheckdAuthMgr.updateProfile(this, profileFrag.getUpdatedUserProfile())
                }
            }
        }
    }

}
