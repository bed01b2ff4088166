/*
 * Presents email and password sign-in, along with buttons for Facebook, Twitter, forgot password
 * and registration. The social, forgot-password and register buttons dismiss the keyboard and then
 * call the matching method on authActivity. Sign-in verifies both fields, serialises a LoginObject
 * to JSON and passes it with cam_Endpoints.loginURL to CheckdAuthMgr.manualSignIn. getInstance
 * sets the help and close flags but not showsBgView, and setColours tints the scroll view, labels,
 * fields and buttons from CheckdAuthMgr.authModel.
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
import com.selvabex.checkdauthmgr.data.LoginObject
import com.selvabex.checkdauthmgr.data.cam_Endpoints
import com.google.gson.Gson
import kotlinx.android.synthetic.main.cam_fragment_login.*
import org.json.JSONObject

class cam_LoginFragment : cam_BaseAuthFragment() {

    companion object {

        fun getInstance(authActivity: cam_AuthActivity): cam_LoginFragment {
            val loginFragment = cam_LoginFragment()
            loginFragment.authActivity = authActivity
            loginFragment.title = authActivity.getString(R.string.cam_sign_in_title)
            loginFragment.showsHelp = true
            loginFragment.showsClose = true
            return loginFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.cam_fragment_login, container, false)
    }

    /**
     * Returns false at the first field that fails, so the password is not checked when the email
     * is invalid. Both checks run on trimmed text.
     */
    private fun verifyFields(): Boolean {

        // verify Email
        val email = email_edit_text.text.toString()
        if (!verifyEmailAddress(email.trim())) {
            return false
        }

        // verify Password
        val password = password_edit_text.text.toString()
        if (!verifyPassword(password.trim())) {
            return false
        }

        return true
    }

    override fun setColours() {
        super.setColours()

        val authModel = CheckdAuthMgr.authModel

        // As in the other setColours overrides, a colour string that Color.parseColor cannot parse
        // throws and leaves the later views untinted.
        DrawableCompat.setTint(scroll_view.background, Color.parseColor(authModel.primaryColour))
        continue_with_label.setTextColor(Color.parseColor(authModel.secondaryColour))
        sign_in_with_label.setTextColor(Color.parseColor(authModel.secondaryColour))
        email_label.setTextColor(Color.parseColor(authModel.secondaryColour))
        email_edit_text.setTextColor(Color.parseColor(authModel.secondaryColour))
        DrawableCompat.setTint(email_edit_text.background, Color.parseColor(authModel.altTertiaryColour))
        password_label.setTextColor(Color.parseColor(authModel.secondaryColour))
        password_edit_text.setTextColor(Color.parseColor(authModel.secondaryColour))
        DrawableCompat.setTint(password_edit_text.background, Color.parseColor(authModel.altTertiaryColour))
        sign_in_btn.setTextColor(Color.parseColor(authModel.secondaryColour))
        // sign_in_btn is the only view here whose background uses alternativeHighlightColour; its
        // text uses secondaryColour like the labels.
        DrawableCompat.setTint(sign_in_btn.background, Color.parseColor(authModel.alternativeHighlightColour))
        forgot_password_btn.setTextColor(Color.parseColor(authModel.secondaryColour))
        DrawableCompat.setTint(register_btn.background, Color.parseColor(authModel.secondaryColour))
    }

    override fun setupOnClickListeners() {
        super.setupOnClickListeners()

        // action after pressing Facebook Button
        facebook_btn.setOnClickListener {
            dismissKeyboard()
            authActivity.facebookBtnPressed()
        }

        // action after pressing Twitter Button
        twitter_btn.setOnClickListener {
            dismissKeyboard()
            authActivity.twitterBtnPressed()
        }

        // action after pressing Sign in Button
        sign_in_btn.setOnClickListener {
            // The keyboard is dismissed first, so it closes even when verification fails and no
            // request is made.
            dismissKeyboard()

            // if all fields have been filled in, proceed to verify Username / Password
            if (verifyFields()) {
                // Sign-in is skipped when the fragment has no context.
                context?.let {

                    // create params to submit to server
                    val loginObject = LoginObject(email = email_edit_text.text.toString().trim(), password = password_edit_text.text.toString())
                    val params = JSONObject(Gson().toJson(loginObject))

                    // submit the request
                    CheckdAuthMgr.manualSignIn(authActivity, params, cam_Endpoints.loginURL)
                }
            }
        }


        // action after pressing Forgot Password Button
        forgot_password_btn.setOnClickListener {
            dismissKeyboard()
            authActivity.forgotPasswordBtnPressed()
        }

        // action after pressing Register Button
        register_btn.setOnClickListener {
            dismissKeyboard()
            authActivity.registerBtnPressed()
        }
    }
}
