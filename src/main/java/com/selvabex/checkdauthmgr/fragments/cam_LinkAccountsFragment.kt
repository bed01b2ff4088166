/*
 * Collects a password for the email given to getInstance and passes it, with a token and an
 * optional token secret, to CheckdAuthMgr.doLinkAccountSignIn. getInstance stores the email and
 * tokens in the arguments, and the private getters read them back. onActivityCreated writes the
 * email into the explanation text. The OK button sends only after verifyFields accepts the typed
 * password. A password reminder for the same email can be sent instead, and the close button goes
 * back through the activity.
 */
package com.selvabex.checkdauthmgr.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.drawable.DrawableCompat
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.R
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import kotlinx.android.synthetic.main.cam_fragment_link_accounts.*
import java.util.Locale

class cam_LinkAccountsFragment : cam_BaseAuthFragment() {

    companion object {

        /**
         * The email and tokens go in the arguments Bundle, which the system keeps when it recreates
         * the fragment. tokenSecret may be null and is passed unchanged to doLinkAccountSignIn.
         */
        fun getInstance(authActivity: cam_AuthActivity, email: String, token: String, tokenSecret: String?): cam_LinkAccountsFragment {
            val linkAccountsFragment = cam_LinkAccountsFragment()
            linkAccountsFragment.authActivity = authActivity
            linkAccountsFragment.arguments = Bundle().apply {
                putString("email", email); putString("token", token); putString("tokenSecret", tokenSecret)
            }
            linkAccountsFragment.title = authActivity.getString(R.string.cam_sign_in_title)
            linkAccountsFragment.showsBgView = true
            linkAccountsFragment.showsHelp = true
            linkAccountsFragment.showsClose = true
            return linkAccountsFragment
        }
    }

    /**
     * Read from the arguments that getInstance sets, so a fragment the system recreates has them
     * too.
     */
    private val email: String get() = requireArguments().getString("email", "")
    /**
     * requireArguments throws IllegalStateException when the fragment has no arguments, so these
     * getters depend on getInstance having set them. A missing or null string reads back as the
     * empty default.
     */
    private val token: String get() = requireArguments().getString("token", "")

    /**
     * No default is given here, so a null tokenSecret stored by getInstance reads back as null.
     */
    private val tokenSecret: String? get() = requireArguments().getString("tokenSecret")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cam_fragment_link_accounts, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The email is the only format argument for the explanation string resource, and it is
        // formatted with the device's default locale.
        explanation_label.text = String.format(Locale.getDefault(), getString(R.string.cam_link_accounts_explanation), email)
    }

    /**
     * Only the password is checked here; the email comes from the arguments and is not verified
     * again. The check runs on trimmed text, but the OK handler sends the text as typed. For
     * example, " secret " is checked as "secret" and sent with its spaces.
     */
    private fun verifyFields(): Boolean {

        // verify password
        val password = password_edit_text.text.toString()
        if (!verifyPassword(password.trim())) {
            return false
        }

        return true
    }

    override fun setColours() {
        super.setColours()

        val authModel = CheckdAuthMgr.authModel

        // Color.parseColor throws IllegalArgumentException on a colour string it cannot parse,
        // which would stop the remaining tints.
        DrawableCompat.setTint(bg_view.background, Color.parseColor(authModel.primaryColour))
        DrawableCompat.setTint(inner_bg_view.background, Color.parseColor(authModel.tertiaryColour))
        link_accounts_label.setTextColor(Color.parseColor(authModel.secondaryColour))
        explanation_label.setTextColor(Color.parseColor(authModel.secondaryColour))
        password_edit_text.setTextColor(Color.parseColor(authModel.secondaryColour))
        DrawableCompat.setTint(password_edit_text.background, Color.parseColor(authModel.altTertiaryColour))
        DrawableCompat.setTint(send_reminder_btn.background, Color.parseColor(authModel.secondaryColour))
        DrawableCompat.setTint(ok_btn.background, Color.parseColor(authModel.secondaryColour))
    }

    override fun setupOnClickListeners() {
        super.setupOnClickListeners()

        close_btn.setOnClickListener {
            activity?.onBackPressed()
        }

        // The reminder goes to the email given to getInstance. It needs no password, since it is
        // for a user who has forgotten it.
        send_reminder_btn.setOnClickListener {

            context?.let {
                CheckdAuthMgr.sendPasswordReminder(authActivity, email)
            }
        }

        ok_btn.setOnClickListener {

            if (verifyFields()) {
                // Nothing is sent while the fragment is detached (context is null) or when
                // verifyFields returns false.
                context?.let {
                    CheckdAuthMgr.doLinkAccountSignIn(authActivity, token, tokenSecret, password_edit_text.text.toString())
                }
            }
        }
    }
}
