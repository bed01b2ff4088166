/*
 * Shows the change-password form over a tinted background. getInstance presets the activity and
 * header flags, onCreateView inflates the layout, and onActivityCreated tints the views from
 * CheckdAuthMgr.authModel, wires the buttons and locks scrolling. Pressing the change button runs
 * verifyFields. The old and new passwords go to CheckdAuthMgr.updatePassword only when both
 * entries pass and the fragment still has an activity. Tapping the background or the close button
 * goes back through onBackPressed.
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
import com.eldavan.authmgr.utils.LockableNestedScrollView

class cam_ChangePasswordFragment : cam_BaseAuthFragment() {

    companion object {
        /**
         * Sets authActivity directly so it is usable before attachment; the back and help flags
         * keep their false defaults.
         */
        fun getInstance(
            authActivity: cam_AuthActivity
        ) : cam_ChangePasswordFragment {
            val pwFrag = cam_ChangePasswordFragment()
            pwFrag.authActivity = authActivity
            pwFrag.title = authActivity.getString(R.string.cam_profile_title)

            pwFrag.showsBgView = true
            pwFrag.showsUpdateBtn = true
            pwFrag.showsClose = true
            return pwFrag
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.cam_fragment_change_password, container, false)
    }

    /**
     * The views looked up here and in the hooks come from the layout inflated in onCreateView; a
     * missing id makes the !! throw a NullPointerException.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setColours()
        setupOnClickListeners()

        // Prevent the screen from scrolling!
        requireView().findViewById<LockableNestedScrollView>(R.id.change_password_scroll_view)!!.setScrollingEnabled(false)

    }

    /**
     * Checks the old password first and reads the new one only if it passes, so a press shows at
     * most one toast, worded for the field that failed. Both entries are trimmed first, so an
     * entry of only spaces is checked as empty.
     */
    private fun verifyFields(): Boolean {
        val oldPassword = requireView().findViewById<EditText>(R.id.old_password_edit_text)!!.text.toString().trim()
        val oldPwMsg = getString(R.string.cam_oldpasswordinvalid)

        return if (verifyPassword(oldPassword, oldPwMsg)) {
            val newPassword = requireView().findViewById<EditText>(R.id.new_password_edit_text)!!.text.toString().trim()
            val newPwMsg = getString(R.string.cam_newpasswordinvalid)
            verifyPassword(newPassword, newPwMsg)
        } else {
            false
        }
    }

    /**
     * Each colour string from authModel goes through Color.parseColor, which throws
     * IllegalArgumentException if it cannot parse the string, so a bad value stops the tinting
     * partway. The outer background uses primary, the inner card tertiary, the labels, entered
     * text and button secondary, and the edit-field backgrounds altTertiary.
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

        requireView().findViewById<TextView>(R.id.change_password_label)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )
        requireView().findViewById<TextView>(R.id.explanation_label)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )
        requireView().findViewById<TextView>(R.id.old_password_label)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )
        requireView().findViewById<EditText>(R.id.old_password_edit_text)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )
        requireView().findViewById<EditText>(R.id.old_password_edit_text)!!.background.let {
            DrawableCompat.setTint(
                it,
                Color.parseColor(authModel.altTertiaryColour)
            )
        }

        requireView().findViewById<TextView>(R.id.new_password_label)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )
        requireView().findViewById<EditText>(R.id.new_password_edit_text)!!.setTextColor(
            Color.parseColor(
                authModel.secondaryColour
            )
        )

        requireView().findViewById<EditText>(R.id.new_password_edit_text)!!.background.let {
            DrawableCompat.setTint(
                it,
                Color.parseColor(authModel.altTertiaryColour)
            )
        }

        requireView().findViewById<Button>(R.id.change_btn)!!.background.let {
            DrawableCompat.setTint(
                it,
                Color.parseColor(authModel.secondaryColour)
            )
        }
    }

    /**
     * bg_view acts as a tap-outside area: touching it leaves the screen the same way as the close
     * button.
     */
    override fun setupOnClickListeners() {
        super.setupOnClickListeners()

        requireView().findViewById<View>(R.id.bg_view)!!.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<Button>(R.id.change_btn)!!.setOnClickListener {
            // Returning early leaves the form unchanged, and the toast from verifyFields says
            // which field failed.
            if (!verifyFields()) return@setOnClickListener
            // When the fragment no longer has an activity, nothing is sent; the passwords are read
            // from the fields again at this point.
            activity?.let {
                val oldPw =
                    requireView().findViewById<EditText>(R.id.old_password_edit_text)!!.text.toString()
                val newPw =
                    requireView().findViewById<EditText>(R.id.new_password_edit_text)!!.text.toString()
                CheckdAuthMgr.updatePassword(
                    authActivity,
                    oldPw,
                    newPw
                )
            }
        }

        requireView().findViewById<ImageButton>(R.id.close_btn)!!.setOnClickListener {
            activity?.onBackPressed()
        }
    }
}
