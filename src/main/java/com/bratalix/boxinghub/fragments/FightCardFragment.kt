/*
 * Shows one fight night's card in a RecyclerView, keyed by the fight night id and MMA flag read
 * from the arguments. refreshData fetches the card JSON through RequestManager, parses it with
 * Gson and sorts the fights into the shared FightCardStructure that the adapter reads. It then
 * asks PredictionMgr whether the user already has an entry and acts on any pending deep link. The
 * adapter calls back into this fragment for options, reminders, predictions and the premium alert.
 * Options and reminders need a signed-in session and otherwise start the auth flow.
 */
package com.bratalix.boxinghub.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.utils.userHasSession
import com.selvabex.checkdconfig.hasNetworkConnection
import com.selvabex.checkdpredictor.PredictionMgr
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.activities.BaseActivity
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.adapters.FightCardAdapter
import com.bratalix.boxinghub.config.LinkMgr
import com.bratalix.boxinghub.config.kInvalid
import com.bratalix.boxinghub.data.CardResponseModel
import com.bratalix.boxinghub.data.FightCardStructure
import com.bratalix.boxinghub.data.FightModel
import com.bratalix.boxinghub.data.RemindersManager
import com.bratalix.boxinghub.data.RequestManager
import com.google.gson.Gson
import java.util.Locale

class FightCardFragment : BaseFragment(), FightCardAdapter.FightCardDelegate {

    private lateinit var adapter: FightCardAdapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var noFzPlusBanner: View? = null
    /**
     * Never reassigned, so the adapter built in onViewCreated keeps reading it; refreshes update
     * it through sortFightData and then call notifyDataSetChanged.
     */
    private val fightData = FightCardStructure(ArrayList(), ArrayList(), ArrayList())
    /**
     * Limits the banner decision to the first successful load, so later refreshes do not show a
     * banner the user closed.
     */
    private var firstLoad = true
    /**
     * Stays kInvalid when no id argument is supplied; it is formatted into the endpoint URL and
     * passed to the prediction and reminder calls.
     */
    var fightnightId = kInvalid
    private var isMMA = false

    companion object {
        const val kMmaKey = "FIGHTISMMA"
        const val kFightnightIdKey = "FIGHTNIGHTID"

        @JvmStatic fun newInstance(): FightCardFragment {
            return FightCardFragment()
        }
    }

    /**
     * Read here, before onViewCreated builds the adapter with isMMA and before the first resume
     * uses the id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            fightnightId = it.getInt(kFightnightIdKey, kInvalid)
            isMMA = it.getBoolean(kMmaKey, false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_fight_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The banner is optional in the layout, so every access is null-safe; its close button
        // only hides it.
        noFzPlusBanner = view.findViewById(R.id.noFzPlusBanner)
        noFzPlusBanner?.run {
            findViewById<ImageButton>(R.id.closeBannerBtn)?.run {
                setOnClickListener {
                    noFzPlusBanner?.run {
                        visibility = View.GONE
                    }
                }
            }
        }
        linearLayoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.fightcardRecyclerView).run {
            layoutManager = linearLayoutManager
        }
        // Must be assigned here, before onResume triggers refreshData, whose callbacks call
        // notifyDataSetChanged and set existingPrediction on this lateinit adapter.
        adapter = FightCardAdapter(fightData, this, this, isMMA)
        requireView().findViewById<RecyclerView>(R.id.fightcardRecyclerView).run {
            adapter = this@FightCardFragment.adapter
        }
    }

    override fun setUpRefreshControl() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).run {
            setOnRefreshListener {
                refreshData(manual = true)
            }
        }
    }

    /**
     * Also stops the pull-to-refresh spinner, so a failed fetch and a finished prediction check
     * both end a manual pull; the view may already be gone.
     */
    override fun dismissLoading() {
        super.dismissLoading()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.run {
            isRefreshing = false
        }
    }

    /**
     * super.onResume has already registered the observer and started refreshData; the toolbar is
     * set up only when arguments exist.
     */
    override fun onResume() {
        super.onResume()
        arguments?.let {
            requireView().findViewById<View>(R.id.toolbar).run {
                findViewById<TextView>(R.id.titleTextView).run {
                    text = getString(R.string.fight_calendar)
                }
                findViewById<View>(R.id.profileBtnTextView).run {
                    showProfileBtn(this as TextView)
                }
            }
        }
    }

    /**
     * Locale.ENGLISH keeps the id's digits ASCII, so a fightnightId of 42 is formatted as "42"
     * under any device locale.
     */
    override fun refreshData(manual: Boolean) {
        super.refreshData(manual)
        activity?.let {
            val url =
                String.format(
                    Locale.ENGLISH,
                    RequestManager.Endpoints.EFightCardEndpoint.url,
                    fightnightId
                )
            RequestManager.getRequest(it, url) { success, message, code, obj ->
                activity?.runOnUiThread {
                    if (success) {
                        val gson = Gson()
                        val resp = obj as? String
                        // A non-string payload makes resp null, Gson then yields null and the
                        // fights fall back to an empty list.
                        val cardResp = gson.fromJson(resp, CardResponseModel::class.java)
                        fightData.sortFightData(cardResp?.fights ?: listOf())
                        adapter.notifyDataSetChanged()
                        if (firstLoad) {
                            firstLoad = false
                            noFzPlusBanner?.run {
                                visibility =
                                    if (fightData.hasPremiumFights) View.GONE else View.VISIBLE
                            }
                        }
                        checkForPrediction()

                        // check for any initial deeplink links
                        context?.let { ctx ->
                            LinkMgr.checkForInitialFightId(ctx)?.let { fightId ->
                                optionBtnPressed(fightId.toInt())
                            } ?: LinkMgr.checkForInitialPrediction(ctx)?.let { shouldPredict ->
                                if (shouldPredict) {
                                    // Reached only when no initial fight id exists: a found id
                                    // runs optionBtnPressed, and its let yields a non-null Unit
                                    // that skips the elvis branch.
                                    predictionBtnPressed()
                                }
                            }
                        }
                    } else {
                        try {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                        } catch (e: Error) {
                            e.printStackTrace()
                        }
                    }
                    // On success the entry check above dismisses it when it returns.
                    if (!success) dismissLoading()
                }

            }
        }
    }

    /**
     * Signed-in users open the scoring screen for the fight; anyone else is sent to the auth flow
     * instead.
     */
    fun optionBtnPressed(fightId: Int) {
        activity?.let {
            if (it.userHasSession()) {
                startFightFragment(fightId)
            } else {
                CheckdAuthMgr.authOperation(it)
            }
        }
    }

    fun reminderBtnPressed(fightId: Int) {
        activity?.let {
            if (it.userHasSession()) {
                toggleReminderForFight(fightId)
            } else {
                CheckdAuthMgr.authOperation(it)
            }
        }
    }

    /**
     * Uses requireActivity, so it must run while attached; the callback stores the prediction
     * result on the adapter and then hides the loading view.
     */
    fun checkForPrediction() {
        showLoading()
        // make sure to check if the user has an entry now
        PredictionMgr.doesUserHaveEntry(fightnightId, requireActivity()) { prediction ->
            activity?.runOnUiThread {
                adapter.existingPrediction = prediction
                dismissLoading()
            }
        }
    }

    /**
     * Does nothing offline or under a host other than MainActivity. Otherwise it logs
     * fight_selected with the id as a string and pushes the scorecard screen with the id as an int
     * extra.
     */
    private fun startFightFragment(rawFightId: Int) {
        context?.let {
            if (it.hasNetworkConnection()) {
                (activity as? MainActivity)?.let { mainActivity ->
                    val bundle = Bundle()
                    bundle.putString("fight_id", rawFightId.toString())
                    logEvent("fight_selected", bundle)

                    val extrasBundle = Bundle()
                    extrasBundle.putInt(ScoringFragment.kFightIdKey, rawFightId)
                    mainActivity.pushFragWithExtras(
                        BaseActivity.Fragments.Scorecard(BaseActivity.ScorecardFragments.EScoreFightFragment),
                        extrasBundle,
                        BaseActivity.ScorecardFragments.EScoreFightFragment.raw
                    )
                }
            }
        }
    }

    /**
     * Searches only upcoming fights and returns at the first id match, so live, finished or
     * unknown ids do nothing. The reminder check formats the id as decimal text, so 17 becomes
     * "17".
     */
    private fun toggleReminderForFight(fightId: Int) {
        var foundFight: FightModel? = null
        for (fight in fightData.upcomingFights) {
            fight.id?.let {
                if (it == fightId) {
                    foundFight = fight
                    activity?.let {
                        // determine whether or not to enable the reminder
                        (it as? MainActivity)?.showReminderAlert(RemindersManager.hasReminder(fightnightId, String.format(Locale.ENGLISH, "%d", foundFight?.id), it), fightnightId, fightId, adapter)
                    }
                    return
                }
            }
        }

    }

    /**
     * Predictions count as editable only while no fight is live or finished; predictionBtnPressed
     * passes the negation to startPredictor.
     */
    private fun canEditPredictions(): Boolean {
        return fightData.liveFights.isEmpty() && fightData.finishedFights.isEmpty()
    }

    override fun predictionBtnPressed() {
        PredictionMgr.startPredictor(fightnightId, requireActivity(), !canEditPredictions(), isMMA)
    }

    /**
     * Builds a new cancelable dialog without a title on each call; its close button dismisses it.
     */
    override fun showFzPlusAlert() {
        Dialog(requireContext()).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setCancelable(true)
            setContentView(R.layout.dialog_fzplus)

            findViewById<ImageButton>(R.id.closeBannerBtn).run {
                setOnClickListener {
                    dismiss()
                }
            }

            show()
        }
    }
}
