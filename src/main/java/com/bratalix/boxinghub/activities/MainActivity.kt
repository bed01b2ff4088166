/*
 * Hosts four bottom-navigation tabs in one container, swapping fragments by tag and storing each
 * tab's fragment state in a SparseArray keyed by menu item id, which is carried across recreation
 * through onSaveInstanceState and onCreate. It observes CheckdAuthMgr, and on sign-out it clears
 * that state and the stored credentials, pops the back stacks (right away or at the next resume)
 * and moves to LandingActivity. Pinpoint sessions follow onResume and onStop, and local push
 * broadcasts are shown as dialogs only while the activity is resumed. A full-screen reminder
 * overlay held in alertView sits above the content until back, its close button or its action
 * button removes it.
 */
package com.bratalix.boxinghub.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.utils.userHasSession
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.adapters.FightCardAdapter
import com.bratalix.boxinghub.config.LinkMgr
import com.bratalix.boxinghub.config.Prefs
import com.bratalix.boxinghub.config.PushListenerService
import com.bratalix.boxinghub.config.setFragment
import com.bratalix.boxinghub.data.RemindersManager
import com.bratalix.boxinghub.fragments.FightNightFragment
import com.bratalix.boxinghub.fragments.NewsFragment
import com.bratalix.boxinghub.fragments.OffersFragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import kotlinx.android.synthetic.main.activity_main.*

import java.util.Locale

class MainActivity : BaseActivity(), CheckdAuthMgr.AuthObserver,
    BottomNavigationView.OnNavigationItemSelectedListener, BottomNavigationView.OnNavigationItemReselectedListener{

    override fun profileUpdated() {
        super.profileUpdated()
    }


    companion object {
        /**
         * Shared by all instances through the companion and set only by getPinpointManager; the
         * lifecycle methods reach it with safe calls, so they do nothing while it is still null.
         */
        var pinpointManager: PinpointManager? = null
        const val SAVED_STATE_CONTAINER_KEY = "ContainerKey"
        const val SAVED_STATE_CURRENT_TAB_KEY = "CurrentTabKey"

        // Lazily sets up Pinpoint and registers the Firebase push token with it
        fun getPinpointManager(applicationContext: Context): PinpointManager? {
            if (pinpointManager == null) {
                // The client is initialized before its credentials provider and configuration are
                // read on the next lines to build the Pinpoint configuration.
                AWSMobileClient.getInstance().initialize(applicationContext).execute()
                val awsConfig = AWSMobileClient.getInstance()
                val config = PinpointConfiguration(applicationContext, awsConfig.credentialsProvider, awsConfig.configuration)
                pinpointManager = PinpointManager(config)
                // The push token is registered once the Firebase task completes, so it may arrive
                // after this method returns. A failed task gives a null token, passed through as is.
                FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
                        val token = if (task.isSuccessful) task.result?.token else null
                        pinpointManager?.notificationClient?.registerDeviceToken(token)
                    })
            }
            return pinpointManager
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so a push broadcast arriving while the
     * activity is not resumed produces no dialog here; an intent without extras is ignored.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val bundle = intent.extras
            bundle?.let {
                val title = PushListenerService.getTitle(it)
                val message = PushListenerService.getMessage(it)
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    /**
     * Consumed by onNavigationItemReselected, so that the first reselect event builds the tab's
     * fragment instead of popping to root, for the case where the item chosen in onCreate is
     * already the selected one.
     */
    private var firstLoad = true
    /**
     * True between onResume and onPause; authStatusChanged uses it to choose between popping the
     * stacks now and deferring through shouldPopToRoot.
     */
    private var mVisible = false
    private var shouldPopToRoot = false
    /**
     * Maps a navigation item id to the saved state of that tab's fragment from when the user last
     * left it; a tab with no entry gets null and starts fresh.
     */
    private var savedStateSparseArray = SparseArray<Fragment.SavedState?>()
    /**
     * The tab currently shown, and also the key under which savedFragmentState files the outgoing
     * fragment's state before it switches to the new id.
     */
    private var currentSelectItemId = R.id.nav_discover

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getPinpointManager(applicationContext)

        // Both keys come from onSaveInstanceState, and they are read before setContentView so the
        // selection made below uses the restored tab.
        if (savedInstanceState != null) {
            savedStateSparseArray = savedInstanceState.getSparseParcelableArray(SAVED_STATE_CONTAINER_KEY)!!
            currentSelectItemId = savedInstanceState.getInt(SAVED_STATE_CURRENT_TAB_KEY)
        }

        setContentView(R.layout.activity_main)
        navigationView.setOnNavigationItemSelectedListener(this)
        navigationView.setOnNavigationItemReselectedListener(this)
        // Setting the id runs the selection listener, which goes through swapTabs to create the
        // fragment for that tab.
        navigationView.selectedItemId = currentSelectItemId
        CheckdAuthMgr.addObs(this)

        // With no session the auth flow starts and any deep link in intent.data is not opened;
        // with a session the link goes to LinkMgr.
        if (!this.userHasSession()) {
            CheckdAuthMgr.authOperation(this)
        } else {
            intent.data?.let {
                LinkMgr.openLink(this, it, "")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSparseParcelableArray(SAVED_STATE_CONTAINER_KEY, savedStateSparseArray)
        outState.putInt(SAVED_STATE_CURRENT_TAB_KEY, currentSelectItemId)
    }

    override fun onDestroy() {
        // The observer is removed before super so that auth callbacks stop reaching a destroyed
        // activity.
        CheckdAuthMgr.removeObs(this)
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start with the user id currently held in Prefs, which may be null after
        // sign-out.
        registerPinpoint(Prefs(this@MainActivity).userId)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
        mVisible = false
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, IntentFilter(PushListenerService.ACTION_PUSH_NOTIFICATION))
        pinpointManager?.sessionClient?.startSession()
        pinpointManager?.analyticsClient?.submitEvents()
        mVisible = true
        // A pop requested by authStatusChanged while the activity was not visible is carried out
        // here, once, and the flag is reset first.
        if (shouldPopToRoot) {
            shouldPopToRoot = false
            popToRoot()
        }
    }

    override fun onStop() {
        super.onStop()
        pinpointManager?.sessionClient?.stopSession()
        pinpointManager?.analyticsClient?.submitEvents()
    }

    /**
     * Back is handled in order: an open overlay is closed first; otherwise the first visible
     * fragment with child back stack entries pops one entry; only if neither applies does the
     * default behaviour run.
     */
    override fun onBackPressed() {
        this.alertView?.let{
            removeAlertView()
        } ?: run {
            supportFragmentManager.fragments.forEach { if (it != null && it.isVisible) {
                val childFrag = it.childFragmentManager
                if (childFrag.backStackEntryCount > 0) {
                    childFrag.popBackStack()
                    // forEach is inline, so this return leaves onBackPressed itself and
                    // super.onBackPressed is skipped.
                    return
                }
            } }
            super.onBackPressed()
        }
    }

    /**
     * Does nothing when a fragment with this tag is already in the manager. Otherwise the outgoing
     * state has to be saved before createFragment, which reads the incoming tab's entry: going
     * from Discover to Boxing stores the news fragment's state under nav_discover, sets
     * currentSelectItemId to nav_boxing, and then builds FightNightFragment with the state stored
     * under nav_boxing, null on a first visit.
     */
    private fun swapTabs(actionId: Int, key: String){
        if(supportFragmentManager.findFragmentByTag(key) == null) {
            savedFragmentState(actionId)
            createFragment(actionId, key)
        }
    }

    /**
     * Each branch sets the stored state before handing the fragment to setFragment under the given
     * tag; an id outside the four tabs creates nothing.
     */
    private fun createFragment(actionId: Int, key: String){
        when(actionId){
            R.id.nav_discover -> {
                val newsFrag = NewsFragment.newInstance()
                newsFrag.setInitialSavedState(savedStateSparseArray[actionId])
                this@MainActivity.setFragment(newsFrag, R.id.supportContainer, key)
            }
            R.id.nav_boxing -> {
                val scoreFrag = FightNightFragment.newInstance()
                val bundle = Bundle()
                bundle.putSerializable(FightNightFragment.kSportTypeKey, FightNightFragment.SportType.EBoxing)
                scoreFrag.arguments = bundle
                scoreFrag.setInitialSavedState(savedStateSparseArray[actionId])
                this@MainActivity.setFragment(scoreFrag, R.id.supportContainer, key)
            }
            // Boxing and MMA share FightNightFragment. Only the kSportTypeKey argument tells them
            // apart.
            R.id.nav_mma -> {
                val mmaFrag = FightNightFragment.newInstance()
                val bundle = Bundle()
                bundle.putSerializable(FightNightFragment.kSportTypeKey, FightNightFragment.SportType.EMMA)
                mmaFrag.arguments = bundle
                mmaFrag.setInitialSavedState(savedStateSparseArray[actionId])
                this@MainActivity.setFragment(mmaFrag, R.id.supportContainer, key)
            }
            R.id.nav_offers -> {
                val offerFrag = OffersFragment.newInstance()
                offerFrag.setInitialSavedState(savedStateSparseArray[actionId])
                this@MainActivity.setFragment(offerFrag, R.id.supportContainer, key)
            }
        }
    }

    /**
     * Only a fragment currently in supportContainer has its state saved, but currentSelectItemId
     * moves to actionId in either case.
     */
    private fun savedFragmentState(actionId: Int){
        val existingFragment = supportFragmentManager.findFragmentById(R.id.supportContainer)
        if (existingFragment != null) {
            savedStateSparseArray.put(currentSelectItemId, supportFragmentManager.saveFragmentInstanceState(existingFragment))
        }
        currentSelectItemId = actionId
    }

    /**
     * alertView is cleared only when the view had a parent to be removed from; a detached overlay
     * stays referenced.
     */
    private fun removeAlertView() {
        this.alertView?.let {
            val parent = it.parent as? ViewGroup
            parent?.let { parent ->
                parent.removeView(it)
                this.alertView = null
            }
        }
    }

    private fun unauthUser(){
        Toast.makeText(this, getString(R.string.loginfailedpleasetryagain), Toast.LENGTH_LONG).show()
        CheckdAuthMgr.unauthorise(this)
    }

    /**
     * Clears the child back stack of the last fragment in the manager's list, then the activity's
     * own back stack, both including their first entries.
     */
    fun popToRoot(){
        supportFragmentManager.fragments.lastOrNull()?.let {
            val fragmentManager = it.childFragmentManager
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Inflates a new overlay on every call and replaces alertView. reminderSet only picks the
     * texts, because the button always calls toggleReminder, which serves both for setting and for
     * cancelling. The id is formatted with Locale.ENGLISH, so 42 becomes "42" in ASCII digits
     * whatever the device locale.
     */
    fun showReminderAlert(reminderSet: Boolean, fightnightId: Int, fightId: Int, adapter: FightCardAdapter){
        val inflater = layoutInflater
        alertView = inflater.inflate(R.layout.reminder_layout, null)
        val closeView = this.alertView?.findViewById<ImageButton>(R.id.alert_closeBtn)
        val titleView = this.alertView?.findViewById<TextView>(R.id.alert_title)
        val msgView = this.alertView?.findViewById<TextView>(R.id.alert_msg)
        val reminderBtn = this.alertView?.findViewById<Button>(R.id.alert_reminder_btn)
        if(reminderSet){
            titleView?.text = getString(R.string.cancelreminder_msg)
            msgView?.text = ""
            reminderBtn?.text = getString(R.string.cancelreminder)
        }else{
            titleView?.text = getString(R.string.ringwalkreminder)
            msgView?.text = getString(R.string.wewillnotifyyou_msg)
            reminderBtn?.text = getString(R.string.setreminder)
        }
        // The adapter is notified after the toggle so the fight card list redraws with the new
        // reminder state.
        reminderBtn?.setOnClickListener {
            RemindersManager.toggleReminder(fightnightId, String.format(Locale.ENGLISH, "%d", fightId), this)
            adapter.notifyDataSetChanged()
            removeAlertView()
        }
        closeView?.setOnClickListener {
            removeAlertView()
        }
        addContentView(
            this.alertView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    /**
     * Setting the id goes through the same listeners as a tap, so choosing the tab already shown
     * triggers a reselect and pops to root.
     */
    fun moveToNews(){
        this.navigationView.selectedItemId = R.id.nav_discover
    }

    fun moveToBoxing(){
        this.navigationView.selectedItemId = R.id.nav_boxing
    }

    fun moveToMma(){
        this.navigationView.selectedItemId = R.id.nav_mma
    }

    fun moveToOffers(){
        this.navigationView.selectedItemId = R.id.nav_offers
    }

    /**
     * Work is posted to the UI thread because it touches fragments and starts an activity; a
     * signed-in callback does nothing.
     */
    override fun authStatusChanged(signedIn: Boolean, userId: String?) {
        runOnUiThread {
            if (!signedIn) {
                // Tab states are dropped and the stored token and user id are cleared before
                // LandingActivity starts and this activity finishes.
                savedStateSparseArray = SparseArray()
                Prefs(this).jwt = null
                Prefs(this).userId = null
                if (mVisible) {
                    popToRoot()
                } else {
                    shouldPopToRoot = true
                }
                val intent = Intent(this, LandingActivity::class.java)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Returns true for the four tab ids so the item shows as selected; any other id returns false
     * and leaves the selection unchanged.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.nav_discover -> {
                swapTabs(item.itemId, DiscoverFragments.ENewsFragment.raw)
                return true
            }
            R.id.nav_boxing -> {
                swapTabs(item.itemId, ScorecardFragments.EBoxingFragment.raw)
                return true
            }
            R.id.nav_mma -> {
                swapTabs(item.itemId, ScorecardFragments.EMmaFragment.raw)
                return true
            }
            R.id.nav_offers -> {
                swapTabs(item.itemId, OfferFragments.EOffersFragment.raw)
                return true
            }
        }
        return false
    }

    /**
     * After the first event, reselecting a tab pops its stacks back to the root screen.
     */
    override fun onNavigationItemReselected(item: MenuItem) {
        if(firstLoad){
            firstLoad = false
            onNavigationItemSelected(item)
        }else{
            popToRoot()
        }
    }

    /**
     * The view's tag is read as an Int fight id and logged as a string; a missing or non-Int tag
     * skips the event, but the tutorial fragment is pushed in every case.
     */
    fun helpBtnPressed(v: android.view.View){
        (v.tag as? Int)?.let { fightId ->
            val args = Bundle()
            args.putString("fight_id", fightId.toString())
            logEvent("help_pressed", args)
        }
        pushFragWithExtras(Fragments.Scorecard(ScorecardFragments.ETutorialFragment), null, ScorecardFragments.ETutorialFragment.raw)
    }

    /**
     * The view is not used; any press starts the auth operation.
     */
    fun profileBtnPressed(v: View){
        CheckdAuthMgr.authOperation(this)
    }
}
