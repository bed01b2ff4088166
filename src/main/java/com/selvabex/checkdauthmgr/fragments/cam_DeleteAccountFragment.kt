/*
 * Shows the delete-account form over a tinted background. getInstance presets the activity and
 * header flags, onCreateView inflates the layout, and the base onActivityCreated calls setColours
 * and then setupOnClickListeners. The only input is the current password. Once verifyPassword
 * accepts it, CheckdAuthMgr.deleteUser receives the activity and that password. The close button
 * and the background both go back through onBackPressed.
 */
package com.selvabex.checkdauthmgr.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.R
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdauthmgr.data.AuthInitModel

class cam_DeleteAccountFragment : cam_BaseAuthFragment() {

    companion object {
        /**
         * Uses the same title and header flags as cam_ChangePasswordFragment.getInstance; back and
         * help stay off.
         */
        fun getInstance(
            authActivity: cam_AuthActivity
        ) : cam_DeleteAccountFragment {
            val delFrag = cam_DeleteAccountFragment()
            delFrag.authActivity = authActivity
            delFrag.title = authActivity.getString(R.string.cam_profile_title)

            delFrag.showsBgView = true
            delFrag.showsUpdateBtn = true
            delFrag.showsClose = true
            return delFrag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return  inflater.inflate(R.layout.cam_fragment_delete_account, container, false)
    }

    /**
     * Tints come from CheckdAuthMgr.authModel. Color.parseColor throws IllegalArgumentException on
     * a colour string it cannot parse, which stops the method before the remaining views are
     * tinted. The delete button takes the secondary colour, like the text.
     */
    override fun setColours() {
        super.setColours()

        val authModel: AuthInitModel = CheckdAuthMgr.authModel

        requireView().findViewById<View>(R.id.bg_view)!!.background.let {
            DrawableCompat.setTint(
                it,
                Color.parseColor(authModel.primaryColour)
            )
        }

        requireView().findViewById<ConstraintLayout>(R.id.inner_bg_view)!!.background.let {
            DrawableCompat.setTint(
                it,
                Color.parseColor(authModel.tertiaryColour)
            )
        }

        requireView().findViewById<TextView>(R.id.delete_account_label)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )
        requireView().findViewById<TextView>(R.id.password_label)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )

        requireView().findViewById<EditText>(R.id.password_edit_text)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )

        requireView().findViewById<EditText>(R.id.password_edit_text)!!.background.let {
            DrawableCompat.setTint(
                it,
                Color.parseColor(authModel.altTertiaryColour)
            )
        }

        requireView().findViewById<Button>(R.id.delete_account_btn)!!.background.let {
            DrawableCompat.setTint(
                it,
                Color.parseColor(authModel.secondaryColour)
            )
        }
    }

    override fun setupOnClickListeners() {
        super.setupOnClickListeners()

        requireView().findViewById<ImageButton>(R.id.close_btn)!!.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<View>(R.id.bg_view)!!.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<Button>(R.id.delete_account_btn)!!.setOnClickListener {
            // The password is read when the button is pressed, so it holds what the user last
            // typed.
            val password =
                requireView().findViewById<EditText>(R.id.password_edit_text)!!.text.toString()
            // Uses the base class's default message; when the check fails, that toast is shown and
            // no request is made.
            if (!verifyPassword(password.trim())) return@setOnClickListener
            // Nothing is sent if the fragment no longer has an activity when the tap is handled.
            activity?.let {
                CheckdAuthMgr.deleteUser(authActivity, password)
            }
        }
    }
}
