/*
 * Gives the app's activities a shared base that sets the status bar and root layout colour on
 * start, sends screens, events and user IDs to Firebase Analytics, and links a signed-in user to a
 * Pinpoint endpoint each time the activity resumes. Screens are requested through the nested
 * Fragments sealed class: getFragmentFor turns each value into a new fragment, and
 * pushFragWithExtras attaches optional arguments and pushes that fragment into R.id.container
 * through the topmost attached fragment. The analytics helpers do nothing until onCreate has
 * stored the FirebaseAnalytics instance.
 */
package com.bratalix.boxinghub.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileUser
import com.selvabex.checkdauthmgr.utils.userHasSession
import com.selvabex.checkdconfig.pushFragment
import com.selvabex.checkdloadingview.CheckdLoadingView
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.config.Prefs
import com.bratalix.boxinghub.fragments.BaseFragment
import com.bratalix.boxinghub.fragments.FightCardFragment
import com.bratalix.boxinghub.fragments.FightNightFragment
import com.bratalix.boxinghub.fragments.NewsFragment
import com.bratalix.boxinghub.fragments.OffersFragment
import com.bratalix.boxinghub.fragments.ScoringFragment
import com.bratalix.boxinghub.fragments.TutorialFragment
import com.bratalix.boxinghub.fragments.WebFragment
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

open class BaseActivity : AppCompatActivity() {
    /**
     * Stays null until onCreate runs, so the safe calls below quietly skip any analytics call made
     * before then.
     */
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    var alertView: View? = null

    enum class DiscoverFragments(val raw: String) {
        ENewsFragment("news"),
        EWebFragment("web")
    }

    enum class ScorecardFragments(val raw: String) {
        EBoxingFragment("boxing"),
        EMmaFragment("mma"),
        EFightCardFragment("fightcard"),
        EScoreFightFragment("scorefight"),
        ETutorialFragment("tutorial")
    }

    enum class OfferFragments(val raw: String) {
        EOffersFragment("offers")
    }

    /**
     * Each case wraps one enum value, and as data classes two wrappers holding the same value
     * compare equal, which the == checks in getFragmentFor rely on.
     */
    sealed class Fragments {
        data class Discover(val frag: DiscoverFragments) : Fragments()
        data class Scorecard(val frag: ScorecardFragments) : Fragments()
        data class Offers(val frag: OfferFragments) : Fragments()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onStart() {
        super.onStart()
        // A window must draw system bar backgrounds, with translucent status cleared, for the
        // statusBarColor set just below to show.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = ContextCompat.getColor(this,
            R.color.DarkJungleGreen)
        try {
            val baseLayoutRef = findViewById<ConstraintLayout>(R.id.main_layout)
            baseLayoutRef.setBackgroundColor(ContextCompat.getColor(this,
                R.color.DarkJungleGreen))
        } catch (e: Error) {}
    }

    override fun onResume() {
        super.onResume()
        checkSession()
    }

    fun showLoadingView() {
        val container = findViewById<ViewGroup>(android.R.id.content)
        CheckdLoadingView.show(this, container)
    }

    fun dismissLoadingView() {
        CheckdLoadingView.hide()
    }

    /**
     * Returns without pushing when frag has no mapped fragment or when the support fragment
     * manager holds no fragment yet, because the push is issued from the last fragment in its list
     * rather than from the activity itself.
     */
    fun pushFragWithExtras(frag: Fragments, extras: Bundle?, key: String) {
        val fragment = getFragmentFor(frag) ?: return

        // A null extras leaves whatever arguments the new fragment already has; a non-null bundle
        // replaces them whole.
        if (extras != null) {
            fragment.arguments = extras
        }

        val lastFragment = supportFragmentManager?.fragments?.lastOrNull() ?: return
        lastFragment.pushFragment(fragment, R.id.container, key)
    }

    fun setAnalyticsScreen(name: String) {
        mFirebaseAnalytics?.setCurrentScreen(this, name, null)
    }

    fun logEvent(key: String, params: Bundle?) {
        mFirebaseAnalytics?.logEvent(key, params)
    }

    fun setUserId(userId: String) {
        mFirebaseAnalytics?.setUserId(userId)
    }

    /**
     * With no Pinpoint manager the endpoint stays null and no update is sent, yet the message
     * below still prints with the endpoint shown as "null".
     */
    fun registerPinpoint(userId: String?) {
        if (userId.isNullOrEmpty()) return

        val pinpointManager = MainActivity.getPinpointManager(this)
        val endpointProfile = pinpointManager?.targetingClient?.currentEndpoint()
        val endpointProfileUser = EndpointProfileUser()

        endpointProfileUser.setUserId(userId)

        endpointProfile?.setUser(endpointProfileUser)
        pinpointManager?.targetingClient?.updateEndpointProfile(endpointProfile)

        val eventText = String.format(
            Locale.getDefault(),
            "Assigned user ID: %s to endpoint: %s",
            userId,
            endpointProfile?.endpointId
        )

        println(eventText)
    }

    /**
     * Called from every onResume, so the stored user ID is reassigned to the endpoint each time
     * the activity comes back while a session exists.
     */
    private fun checkSession() {
        if (this.userHasSession()) {
            registerPinpoint(Prefs(this).userId)
        }
    }

    /**
     * Matches by value against freshly built wrappers, so the boxing and MMA values both yield a
     * FightNightFragment. Each of the eight current enum values has a branch, so null comes back
     * only for a value added later without one.
     */
    private fun getFragmentFor(fragment: Fragments): BaseFragment? {
        if (fragment == Fragments.Discover(DiscoverFragments.ENewsFragment)) {
            return NewsFragment.newInstance()
        } else if (fragment == Fragments.Discover(DiscoverFragments.EWebFragment)) {
            return WebFragment.newInstance()
        } else if (fragment == Fragments.Scorecard(ScorecardFragments.EMmaFragment)) {
            return FightNightFragment.newInstance()
        } else if (fragment == Fragments.Scorecard(ScorecardFragments.EBoxingFragment)) {
            return FightNightFragment.newInstance()
        } else if (fragment == Fragments.Scorecard(ScorecardFragments.EFightCardFragment)) {
            return FightCardFragment.newInstance()
        } else if (fragment == Fragments.Scorecard(ScorecardFragments.EScoreFightFragment)) {
            return ScoringFragment.newInstance()
        } else if (fragment == Fragments.Scorecard(ScorecardFragments.ETutorialFragment)) {
            return TutorialFragment.newInstance()
        } else if (fragment == Fragments.Offers(OfferFragments.EOffersFragment)) {
            return OffersFragment.newInstance()
        }

        return null
    }
}
