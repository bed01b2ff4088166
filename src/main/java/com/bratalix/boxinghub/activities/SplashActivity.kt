/*
 * Sends the launch to MainActivity when the user has a session, forwarding any deep-link data URI,
 * or to LandingActivity otherwise, then finishes at once. onStart and onNewIntent start or restart
 * a Branch session with the shared BranchListener, which only logs the referral parameters or the
 * error.
 */
package com.bratalix.boxinghub.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.selvabex.checkdauthmgr.utils.userHasSession

import io.branch.referral.Branch
import io.branch.referral.BranchError

import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (this.userHasSession()) {
            val mainIntent = Intent(this, MainActivity::class.java).apply {
                intent?.data?.let { data ->
                    setData(data)
                }
            }
            startActivity(mainIntent)
        } else {
            startActivity(Intent(this, LandingActivity::class.java))
        }
        // Finished right away, so Back does not return to the splash.
        finish()
    }

    override fun onStart() {
        super.onStart()
        Branch.getInstance().initSession(BranchListener, intent.data, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaced so later reads of intent see the new link.
        setIntent(intent)
        Branch.getInstance().reInitSession(this, BranchListener)
    }

    /**
     * A singleton object, so it holds no reference to any activity.
     */
    object BranchListener: Branch.BranchReferralInitListener {
        override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
            error?.let {
                Log.e("BRANCH SDK", it.message)
            } ?: Log.i("BRANCH SDK", referringParams.toString())
        }
    }
}
