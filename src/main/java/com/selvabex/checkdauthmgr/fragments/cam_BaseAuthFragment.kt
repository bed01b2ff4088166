/*
 * Gives the auth screens a shared base. It picks up the hosting cam_AuthActivity, hides the soft
 * keyboard on resume and pause, and offers field checks that each return a Boolean and show a
 * toast when the check fails. onActivityCreated calls the setColours and setupOnClickListeners
 * hooks once the view exists, so overrides may use requireView.
 */
package com.selvabex.checkdauthmgr.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import com.selvabex.checkdauthmgr.R
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdconfig.CheckdConfig
import com.selvabex.checkdconfig.showToast

open class cam_BaseAuthFragment : Fragment() {

    /**
     * Assigned by the subclasses' getInstance and again in onAttach, so a fragment the system
     * recreates has it too; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var authActivity: cam_AuthActivity
    var title: String = ""

    var showsBackBtn: Boolean = false
    var showsUpdateBtn: Boolean = false
    var showsClose: Boolean = false
    var showsHelp: Boolean = false
    var showsBgView: Boolean = false

    /**
     * Name lengths are checked against the closed range kNameMin..kNameMax, so lengths 1 and 40
     * pass while 0 and 41 fail; no trimming happens here.
     */
    private val kNameMin = 1
    private val kNameMax = 40

    override fun onAttach(context: Context) {
        super.onAttach(context)
        authActivity = context as cam_AuthActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setColours()
        setupOnClickListeners()
    }

    override fun onResume() {
        super.onResume()
        dismissKeyboard()
    }

    override fun onPause() {
        super.onPause()
        dismissKeyboard()
    }

    /**
     * Hides the keyboard for whichever view in the activity has focus; when the fragment has no
     * activity, the safe calls make this do nothing.
     */
    fun dismissKeyboard() {
        val view: View? = activity?.currentFocus
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * A null name gives a null length, and IntRange.contains on a null Int returns false, so null
     * fails like a too-short name and shows the toast.
     */
    fun validFirstname(firstname: String?): Boolean {
        val range: IntRange = kNameMin..kNameMax
        return if (range.contains(firstname?.length)) {
            true
        } else {
            context?.showToast(getString(R.string.cam_firstnameinvalid_msg))
            false
        }
    }

    fun validLastname(lastname: String?): Boolean {
        val range: IntRange = kNameMin..kNameMax
        return if (range.contains(lastname?.length)) {
            true
        } else {
            context?.showToast(getString(R.string.cam_lastnameinvalid_msg))
            false
        }
    }

    fun verifyEmailAddress(email: String?): Boolean {
        return if (CheckdConfig.isEmailValid(email)) {
            true
        } else {
            context?.showToast(getString(R.string.cam_emailinvalid))
            false
        }
    }

    /**
     * The default message is resolved with getString at call time, which needs an attached
     * fragment; callers pass their own text to name the failing field.
     */
    fun verifyPassword(password: String?, msg: String = getString(R.string.cam_passwordinvalid)): Boolean {
        return if (CheckdConfig.isPasswordValid(password)) {
            true
        } else {
            context?.showToast(msg)
            false
        }
    }

    open fun setColours() {

    }

    open fun setupOnClickListeners() {

    }
}
