/*
 * Base class for screens hosted by a BaseActivity. It hands loading views, analytics screen names
 * and events to that activity through safe casts, so these calls do nothing under any other host.
 * On each resume it registers with CheckdAuthMgr as an observer, sets the screen name and calls
 * refreshData; sign-in changes and profile updates call refreshData again. Subclasses override
 * refreshData and call super first, so automatic refreshes show the loading view.
 */
package com.bratalix.boxinghub.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.utils.getUserFirstName
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.activities.BaseActivity

open class BaseFragment: Fragment(), CheckdAuthMgr.AuthObserver {

    /**
     * Only gates the loading view: automatic refreshes show it while this is true, and manual
     * refreshes never do.
     */
    var viewNeedsData = true


    open fun refreshData(manual: Boolean = false) {
        // override in subclass
        if (viewNeedsData && !manual) showLoading()
    }

    open fun logEvent(key: String, params: Bundle?) {
        activity?.let {
            (it as? BaseActivity)?.logEvent(key, params)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpRefreshControl()
    }

    override fun onResume() {
        super.onResume()
        CheckdAuthMgr.addObs(this)
        (activity as? BaseActivity)?.setAnalyticsScreen(javaClass.simpleName)
        refreshData()
    }

    open fun setUpRefreshControl() {
        // child classes to override if using refreshControl
    }

    fun showLoading() {
        try {
            (activity as? BaseActivity)?.run {
                showLoadingView()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

    }

    open fun dismissLoading() {
        try {
            (activity as? BaseActivity)?.run {
                dismissLoadingView()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With no stored first name the button shows the sign-in text and is unselected; otherwise it
     * shows the name and is selected. Does nothing while the fragment has no context.
     */
    fun showProfileBtn(btn: TextView) {
        context?.let {
            btn.visibility = View.VISIBLE
            val name = it.getUserFirstName()
            if (name.isNullOrEmpty()) {
                btn.text = getString(R.string.signin)
                btn.isSelected = false
            }
            else {
                btn.text = name
                btn.isSelected = true
            }
        }
    }

    override fun authStatusChanged(signedIn: Boolean, userId: String?) {
        refreshData()
    }

    override fun profileUpdated() {
        refreshData()
    }
}
