/*
 * Runs the app's landing screen: a swipeable pager of five intro pages with matching dot
 * indicators, and a continue action that starts an auth flow. When the auth manager reports a
 * sign-in, the activity sends the user's JWT to a login endpoint, saves the returned token and
 * user id in Prefs and opens MainActivity; every failure path shows a toast and unauthorises
 * instead. The activity registers as an auth observer in onCreate and removes itself in onDestroy,
 * so callbacks only arrive while it exists.
 */
package com.bratalix.boxinghub.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.utils.getJWT
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.config.Prefs
import com.bratalix.boxinghub.data.OddsChangerLoginObj
import com.bratalix.boxinghub.data.RequestManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject

class LandingActivity: BaseActivity(), CheckdAuthMgr.AuthObserver, ViewPager.OnPageChangeListener {

    //dots
    lateinit private var mDot1: ImageView
    lateinit private var mDot2: ImageView
    lateinit private var mDot3: ImageView
    lateinit private var mDot4: ImageView
    lateinit private var mDot5: ImageView

    //view pager
    lateinit private var mViewPager: ViewPager

    /**
     * Enum order is the page order: positions index LandingPages.values() directly, and EMax is a
     * sentinel whose ordinal gives the page count.
     */
    enum class LandingPages {EPredictor, EJudgesScorecard, EReminders, EFightCalendar, ENews, EMax}

    /**
     * The `!!` throws if no fragment manager is passed.
     */
    class LandingPagerAdapter(fm: androidx.fragment.app.FragmentManager?) : androidx.fragment.app.FragmentStatePagerAdapter(fm!!) {
        /**
         * Each call builds a fresh fragment and passes the page index through its arguments, which
         * onCreateView reads back.
         */
        override fun getItem(i: Int): androidx.fragment.app.Fragment {
            var fragment: androidx.fragment.app.Fragment = LandingObjectFragment()
            var args = Bundle()
            args.putInt(LandingObjectFragment.ARG_OBJECT, i)
            fragment.arguments = args
            return fragment
        }
        override fun getCount(): Int {
            // EMax.ordinal is 5, so the pager shows positions 0 to 4.
            return LandingPages.EMax.ordinal
        }
        override fun getPageTitle(position: Int): CharSequence {
            return "OBJECT ${(position)}"
        }
    }

    class LandingObjectFragment : androidx.fragment.app.Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            var view: View? = null
            var args = arguments
            // Arguments must have been set by the adapter. An index of EMax matches no branch, so
            // the view would stay null.
            when (LandingPages.values()[args!!.getInt(ARG_OBJECT)]) {
                LandingPages.EPredictor -> view = inflater.inflate(R.layout.l_landing_predictor, container, false)
                LandingPages.EJudgesScorecard -> view = inflater.inflate(R.layout.l_landing_scorecard, container, false)
                LandingPages.EReminders -> view = inflater.inflate(R.layout.l_landing_reminders, container, false)
                LandingPages.EFightCalendar -> view = inflater.inflate(R.layout.l_landing_calendar, container, false)
                LandingPages.ENews -> view = inflater.inflate(R.layout.l_landing_news, container, false)
            }

            return view
        }

        companion object {
            const val ARG_OBJECT = "object"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)

        // Registration lets authStatusChanged receive sign-in results.
        CheckdAuthMgr.addObs(this)

        mDot1 = findViewById(R.id.pagerDot1)
        // The first dot is selected by hand to match the pager's starting page 0.
        mDot1.setSelected(true)
        mDot2 = findViewById(R.id.pagerDot2)
        mDot3 = findViewById(R.id.pagerDot3)
        mDot4 = findViewById(R.id.pagerDot4)
        mDot5 = findViewById(R.id.pagerDot5)
        mViewPager = findViewById(R.id.pager)
        mViewPager.adapter = LandingPagerAdapter(supportFragmentManager)
        mViewPager.addOnPageChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // The background is reapplied on every start, not only on creation.
        var layout: ConstraintLayout = findViewById(R.id.main_layout)
        layout.setBackground(ContextCompat.getDrawable(this, R.drawable.launch_bg))
    }

    override fun onDestroy() {
        CheckdAuthMgr.removeObs(this)
        super.onDestroy()
    }

    fun unauthUser() {
        Toast.makeText(this, getString(R.string.loginfailedpleasetryagain), Toast.LENGTH_LONG).show()
        CheckdAuthMgr.unauthorise(this)
    }

    /**
     * The view argument is unused. The signature fits the View-argument click-handler form.
     */
    fun continuePressed(view: View) {
        CheckdAuthMgr.authOperation(this)
    }

    override fun authStatusChanged(signedIn: Boolean, userId: String?) {
        // Posts the work to the main thread if the callback arrives on another thread.
        runOnUiThread() {
            // A signed-out status does nothing here.
            if (signedIn) {
                registerPinpoint(Prefs(this@LandingActivity).userId)
                userId?.let { setUserId(it) }
                val jwt = this@LandingActivity.getJWT()
                // A missing or empty JWT skips the request and unauthorises.
                if (!jwt.isNullOrEmpty()) {
                    showLoadingView()
                    // Serialises the login object to a JSON tree. If the tree is not a JSON
                    // object, the `as?` cast passes null as the body.
                    val obj = Gson().toJsonTree(OddsChangerLoginObj(jwt), OddsChangerLoginObj::class.java)
                    RequestManager.postRequest(
                        this,
                        true,
                        RequestManager.Endpoints.EOddsChangerLoginEndpoint.url,
                        obj as? JsonObject
                    ) { success: Boolean, error: String?, data: Any? ->
                        runOnUiThread() {
                            // The loading view is dismissed before any branch, so it never stays
                            // shown after the response.
                            dismissLoadingView()
                            if (success) {
                                try {
                                    val respData = JSONObject(data as? String)
                                    // get throws if "token" or "userid" is missing. The catch
                                    // below turns that into unauthUser.
                                    val token = respData.get("token") as? String
                                    // The `as?` cast only accepts a numeric id parsed as an Int.
                                    // For example, "userid": "42" becomes null and the user is
                                    // unauthorised.
                                    val userid = respData.get("userid") as? Int
                                    if (token.isNullOrBlank().not() && userid != null) {
                                        Prefs(this@LandingActivity).jwt = token!!
                                        Prefs(this@LandingActivity).userId = userid.toString()

                                        registerPinpoint(Prefs(this@LandingActivity).userId)

                                        startActivity(Intent(this@LandingActivity, MainActivity::class.java))
                                        // finish removes the landing screen so Back does not
                                        // return to it.
                                        finish()
                                    }
                                    else {
                                        unauthUser()
                                    }
                                } catch (ex: Throwable) {
                                    ex.printStackTrace()
                                    unauthUser()
                                }
                            } else {
                                unauthUser()
                            }
                        }
                    }
                } else {
                    unauthUser()
                }
            }
        }
    }

    /**
     * Left empty; it exists only to satisfy OnPageChangeListener.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Exactly one dot is selected, the one whose page matches position. For example, position
        // 2 selects only mDot3.
        mDot1.setSelected(LandingPages.values()[position] == LandingPages.EPredictor)
        mDot2.setSelected(LandingPages.values()[position] == LandingPages.EJudgesScorecard)
        mDot3.setSelected(LandingPages.values()[position] == LandingPages.EReminders)
        mDot4.setSelected(LandingPages.values()[position] == LandingPages.EFightCalendar)
        mDot5.setSelected(LandingPages.values()[position] == LandingPages.ENews)
    }

    /**
     * Left empty; it exists only to satisfy OnPageChangeListener.
     */
    override fun onPageScrollStateChanged(state: Int) {

    }
}
