/*
 * Shows a password-reminder screen where the user enters an email address, which is checked and
 * then passed to CheckdAuthMgr.sendPasswordReminder along with the hosting activity. getInstance
 * builds the fragment and sets the base-class flags for the background view, help and close
 * button. onCreateView inflates the layout, and the overrides of setColours and
 * setupOnClickListeners extend the base versions by tinting and wiring this layout's views.
 * Tapping the background view or the close button goes back through the activity.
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
import kotlinx.android.synthetic.main.cam_fragment_forgot_password.*

class cam_ForgotPasswordFragment : cam_BaseAuthFragment() {

    companion object {

        fun getInstance(authActivity: cam_AuthActivity): cam_ForgotPasswordFragment {
            val forgotPasswordFragment = cam_ForgotPasswordFragment()
            forgotPasswordFragment.authActivity = authActivity
            forgotPasswordFragment.title = authActivity.getString(R.string.cam_sign_in_title)
            forgotPasswordFragment.showsBgView = true
            forgotPasswordFragment.showsHelp = true
            forgotPasswordFragment.showsClose = true
            return forgotPasswordFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cam_fragment_forgot_password, container, false)
    }

    override fun setColours() {
        super.setColours()

        val authModel = CheckdAuthMgr.authModel

        // Each colour is a string taken from CheckdAuthMgr.authModel. Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse, so one bad value stops every tint
        // after it.
        DrawableCompat.setTint(bg_view.background, Color.parseColor(authModel.primaryColour))
        DrawableCompat.setTint(inner_bg_view.background, Color.parseColor(authModel.tertiaryColour))
        password_reminder_label.setTextColor(Color.parseColor(authModel.secondaryColour))
        email_label.setTextColor(Color.parseColor(authModel.secondaryColour))
        email_edit_text.setTextColor(Color.parseColor(authModel.secondaryColour))
        DrawableCompat.setTint(email_edit_text.background, Color.parseColor(authModel.altTertiaryColour))
        DrawableCompat.setTint(send_reminder_btn.background, Color.parseColor(authModel.secondaryColour))
    }

    override fun setupOnClickListeners() {
        super.setupOnClickListeners()

        send_reminder_btn.setOnClickListener {

            val email = email_edit_text.text.toString()
            // The address is checked and sent trimmed.
            if (verifyEmailAddress(email.trim())) {
                // The reminder is only sent while the fragment is attached; if context is null the
                // tap does nothing. An address that fails verifyEmailAddress also sends nothing.
                context?.let {
                    CheckdAuthMgr.sendPasswordReminder(authActivity, email.trim())
                }
            }
        }

        bg_view.setOnClickListener {
            activity?.onBackPressed()
        }

        close_btn.setOnClickListener {
            activity?.onBackPressed()
        }
    }
}
