/*
 * Shows the fight nights for one sport, split across two tabs: upcoming and live events, and
 * finished results. refreshData requests the fight nights endpoint for the current sport and
 * parses the JSON reply into fightNightResponseModel on the UI thread. updateFights then filters
 * that cached response by the selected tab and hands the result to the adapter. Switching tabs
 * only re-runs the filter and makes no new request. Tapping a fight night either starts
 * authentication when no JWT is stored, or sets the prediction headers and pushes the fight card
 * screen.
 */
package com.bratalix.boxinghub.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdpredictor.PredictionMgr
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.activities.BaseActivity
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.adapters.FightNightAdapter
import com.bratalix.boxinghub.config.FightNightStatus
import com.bratalix.boxinghub.config.LinkMgr
import com.bratalix.boxinghub.config.Prefs
import com.bratalix.boxinghub.config.kInvalid
import com.bratalix.boxinghub.data.FightnightModel
import com.bratalix.boxinghub.data.FightnightResponseModel
import com.bratalix.boxinghub.data.RemindersManager
import com.bratalix.boxinghub.data.RequestManager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import java.util.ArrayList
import java.util.Locale

class FightNightFragment : BaseFragment(), FightNightAdapter.FightNightDelegate, TabLayout.OnTabSelectedListener {

    /**
     * The raw string is substituted into the fight nights endpoint URL, and getTitle maps each
     * value to its localized screen title.
     */
    enum class SportType(val raw: String) {
        EBoxing("boxing"),
        EMMA("mma")
        ;

        companion object {
            fun getTitle(type: SportType, context: Context) = when (type) {
                EBoxing -> context.getString(R.string.boxing)
                EMMA -> context.getString(R.string.mma)
            }
        }
    }
    /**
     * The order of these constants must match the tab order, because updateFights indexes values()
     * by the selected tab position.
     */
    enum class FightNightTypes(val raw: Int) {
        EUpcoming(0),
        EResults(1)
    }

    private var fightNightResponseModel: FightnightResponseModel? = null
    private var recyclerView: RecyclerView? = null
    private var emptyMsgLbl: TextView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var tabLayout: TabLayout? = null

    /**
     * Stays boxing unless the fragment arguments supply another value.
     */
    private var sportType: SportType = SportType.EBoxing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When arguments are present, they must carry a SportType under kSportTypeKey, since the
        // value is cast straight to a non-null SportType.
        arguments?.let {
            sportType = it.getSerializable(kSportTypeKey) as SportType
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_fight_night, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.titleTextView).text = SportType.getTitle(sportType, requireContext())


        val toolbar = requireView().findViewById<View>(R.id.toolbar)
        val profileBtn = toolbar.findViewById<TextView>(R.id.profileBtnTextView)

        showProfileBtn(profileBtn)

        recyclerView = view.findViewById(R.id.recyclerView)

        recyclerView?.layoutManager = LinearLayoutManager(activity)
        // The adapter starts empty, with this fragment as its delegate, and updateFights fills it
        // once data arrives.
        recyclerView?.adapter = FightNightAdapter(this)
        tabLayout = view.findViewById(R.id.tab_layout)

        tabLayout?.addOnTabSelectedListener(this)
        emptyMsgLbl = view.findViewById(R.id.emptyLbl)
        swipeRefresh = view.findViewById(R.id.swipeRefresh)
    }

    override fun refreshData(manual: Boolean) {
        super.refreshData(manual)
        this.activity?.let { fragmentActivity ->
            val url = String.format(Locale.ENGLISH, RequestManager.Endpoints.EFightnightsEndpoint.url, sportType.raw)
            RequestManager.getRequest(
                fragmentActivity,
                url,
            ) { isSuccessful: Boolean, message: String, statusCode: Int, obj: Any? ->
                fragmentActivity.runOnUiThread {
                    if (isSuccessful) {
                        try {
                            val gson = Gson()
                            // A non-String payload becomes null through the safe cast before
                            // reaching Gson.
                            fightNightResponseModel = gson.fromJson(
                                obj as? String,
                                FightnightResponseModel::class.java
                            )
                            // Re-filters using whichever tab is currently shown, falling back to
                            // tab 0 when the tab layout is not set.
                            updateFights(tabLayout?.selectedTabPosition ?: 0)

                            // Open the fight night requested by an incoming link, if any
                            LinkMgr.checkForInitialFightNightId(fragmentActivity)?.let { fightNightIdStr ->
                                fightNightResponseModel?.fightnights?.firstOrNull { it.id == fightNightIdStr.toInt() }?.let {
                                    fightNightSelected(it)
                                }
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                    } else {
                        try {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        } catch (e: Error) {
                            e.printStackTrace()
                        }
                    }
                    // Runs on both the success and failure paths so the spinner always stops.
                    dismissLoading()
                }
            }
        }
    }

    override fun setUpRefreshControl() {
        swipeRefresh = requireView().findViewById(R.id.swipeRefresh)
        // Pull-to-refresh marks the reload as manual.
        swipeRefresh?.setOnRefreshListener {
            refreshData(true)
        }
    }

    override fun dismissLoading() {
        super.dismissLoading()
        // Also stops the swipe spinner on top of the base dismissal.
        swipeRefresh?.isRefreshing = false
    }


    override fun fightNightSelected(fightNight: FightnightModel) {
        val authStr = Prefs(requireContext()).jwt
        // Without a stored JWT the user is sent to authentication and no navigation happens.
        if (authStr.isNullOrEmpty()) {
            CheckdAuthMgr.authOperation(requireContext())
        } else {
            // Replaces the entire shared header list on PredictionMgr with a single Bearer token
            // header.
            PredictionMgr.headers = arrayListOf(Pair("Authorization", String.format("Bearer %s", authStr)))

            val eventParams = Bundle()
            eventParams.putString("fightnight_id", fightNight.id.toString())
            logEvent(
                "fightnight_selected",
                eventParams
            )

            val bundle = Bundle()
            // A fight night with a null id is passed on as kInvalid.
            bundle.putInt(FightCardFragment.kFightnightIdKey, fightNight.id ?: kInvalid)
            // Tells the fight card whether the event is MMA.
            bundle.putBoolean(FightCardFragment.kMmaKey, sportType == SportType.EMMA)

            (activity as? MainActivity)?.pushFragWithExtras(BaseActivity.Fragments.Scorecard(BaseActivity.ScorecardFragments.EFightCardFragment), bundle, BaseActivity.ScorecardFragments.EFightCardFragment.raw)
        }

    }

    /**
     * For example, given nights with statuses live, finished and upcoming, tab 0 lists the live
     * and upcoming ones in response order, while tab 1 lists only the finished one.
     */
    private fun updateFights(tabPosition: Int) {

        val array = ArrayList<FightnightModel>()
        when (FightNightTypes.values()[tabPosition]) {
            FightNightTypes.EUpcoming -> {
                fightNightResponseModel?.fightnights?.forEach { fightNight ->
                    if (fightNight.status == FightNightStatus.ELive.raw) {
                        array.add(fightNight)
                    } else if (fightNight.status == FightNightStatus.EUpcoming.raw) {
                        array.add(fightNight)
                    }
                }
            }
            FightNightTypes.EResults -> {
                fightNightResponseModel?.fightnights?.forEach { fightNight ->
                    if (fightNight.status == FightNightStatus.EFinished.raw) {
                        array.add(fightNight)
                    }
                }
                // Finished night ids are collected only while the Results tab is shown; nights
                // with a null id are skipped.
                val results = ArrayList<Int>()
                array.forEach { fightnight -> fightnight.id?.let { results.add(it) } }

                RemindersManager.reset(results, requireContext())
            }
        }

        val adapter = recyclerView?.adapter as? FightNightAdapter
        adapter?.fightNights = array
        // Returns to the top so each tab switch starts at its first item.
        recyclerView?.layoutManager?.scrollToPosition(0)

        // The empty label also shows before any response has been parsed, because the filtered
        // list is empty then.
        emptyMsgLbl?.visibility = if(array.isEmpty()) View.VISIBLE else View.GONE

    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Reads the position from tabLayout rather than from the tab argument.
        updateFights(tabLayout?.selectedTabPosition ?: 0)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    companion object {
        @JvmStatic
        fun newInstance(): FightNightFragment {
            return FightNightFragment()
        }

        /**
         * Read in onCreate. newInstance sets no arguments, so a fragment built that way stays on
         * boxing.
         */
        const val kSportTypeKey = "typekey"
    }
}
