/*
 * Hosts a live scoring screen for one fight. It loads the fight by id, then its scorecard, and
 * shows per-round score pages in a ViewPager2 and fighter stats in a RecyclerView, with two
 * buttons switching between the two tabs. While the fight's socket topic is subscribed, pushed
 * updates change the live badge and each round's fans view. Round scores are drafted in
 * stubScores, posted one round at a time, and merged into submittedScores. An accelerometer
 * listener opens the sharing screen when the device is turned from upright to landscape.
 */
package com.bratalix.boxinghub.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.activities.BaseActivity
import com.bratalix.boxinghub.activities.ShareActivity
import com.bratalix.boxinghub.adapters.HorizontalMarginItemDecoration
import com.bratalix.boxinghub.adapters.ScoringAdapter
import com.bratalix.boxinghub.adapters.StatsAdapter
import com.bratalix.boxinghub.config.LinkMgr
import com.bratalix.boxinghub.config.Prefs
import com.bratalix.boxinghub.config.kInvalid
import com.bratalix.boxinghub.data.FightResponseModel
import com.bratalix.boxinghub.data.RequestManager
import com.bratalix.boxinghub.data.ScorecardPredictionModel
import com.bratalix.boxinghub.data.ScorecardResponseModel
import com.bratalix.boxinghub.data.SocketManager
import com.bratalix.boxinghub.data.VoteRequestModel
import com.bratalix.boxinghub.views.FansView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The fight id arrives through fragment arguments read in onCreate, and the views bound in
 * onViewCreated must exist before refreshData's callbacks touch them.
 */
class ScoringFragment : BaseFragment() {
    companion object {
        /**
         * Argument key for the fight id; without it fightId stays kInvalid and fightTopic stays
         * "-1".
         */
        const val kFightIdKey = "FIGHTID"

        @JvmStatic
        fun newInstance(): ScoringFragment {
            // Returns a fragment with no arguments, so the caller has to attach a bundle holding
            // kFightIdKey before the fragment is created.
            return ScoringFragment()
        }
    }

    /**
     * Created in onCreate only when an activity is attached; loadSharing and showRotatePrompt read
     * it.
     */
    private lateinit var rotatePrompt: Dialog
    private var fightId = kInvalid
    /**
     * Set true in onResume and false in onPause; loadSharing acts only while it is true.
     */
    private var fragmentVisible = false
    private lateinit var scoringAdapter: ScoringAdapter
    private lateinit var boxerAImg: ImageView
    private lateinit var boxerBImg: ImageView
    private lateinit var votingSpace: View
    private lateinit var statsSpace: View
    private lateinit var scoringPager: ViewPager2
    private lateinit var statsRecyclerView: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var votingBtn: Button
    private lateinit var statsBtn: Button
    private lateinit var liveView: View
    private lateinit var roundLbl: TextView

    /**
     * Last fight fetched by refreshData; null until the first successful response.
     */
    internal var fightData: FightResponseModel? = null
    /**
     * Scores already posted for this fight, filled from the scorecard request, from an empty model
     * on 404, or by lockinScoreForRound.
     */
    internal var submittedScores: ScorecardResponseModel? = null
    /**
     * Editable draft, one entry per scheduled round at index round - 1, rebuilt by
     * updateForFightData.
     */
    internal var stubScores = ArrayList<ScorecardPredictionModel>()
    /**
     * Socket topic for this fight, built in onCreate; socket messages for other topics are
     * ignored.
     */
    internal var fightTopic = "-1"
    private var sensorEventListener: SensorEventListener? = null
    private var sensorManager: SensorManager? = null
    /**
     * True means the share screen is not armed; the device must first be held upright to clear it.
     */
    private var closedActivity = true
    /**
     * Becomes true once a landscape turn launches sharing and blocks further launches until
     * setupSensorListener resets it on the next resume.
     */
    private var currentlySwitching = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { rotatePrompt = Dialog(it, android.R.style.Theme_Black_NoTitleBar) }
        setupSensorListener()

        arguments?.let {
            fightId = it.getInt(kFightIdKey, kInvalid)
            // For fightId 42 this gives "/<environment raw value>/fights/42", the same string
            // later subscribed and unsubscribed.
            fightTopic = String.format(Locale.ENGLISH, "/%s/fights/%d", RequestManager.kEnivronment.raw, fightId)
        }
    }

    /**
     * reverseLandscape tells ShareActivity which way the device was turned; fight data that has
     * not loaded yet becomes 0 rounds and empty names and ids.
     */
    private fun loadSharing(reverseLandscape:Boolean) {
        if (fragmentVisible) {
            // The rotate prompt is closed first so it is not left over the fragment when the share
            // screen returns.
            if(rotatePrompt.isShowing) {
                rotatePrompt.dismiss()
            }
            val bundle = Bundle()
            bundle.putString("fight_id", fightId.toString())
            logEvent("full_scorecard_shown", bundle)

            activity?.let { act ->

                val intent = Intent(act, ShareActivity::class.java)
                intent.putExtra(ShareActivity.kReverseLandscapeKey, reverseLandscape)
                intent.putExtra(ShareActivity.kFightIdKey, fightId)
                intent.putExtra(ShareActivity.kScheduledRoundsKey, fightData?.roundsScheduled ?: 0)
                intent.putExtra(ShareActivity.kFightersKey, arrayListOf(fightData?.fighter1?.lastname ?: "", fightData?.fighter2?.lastname ?: ""))
                intent.putExtra(ShareActivity.kFighterIdsKey, arrayListOf(fightData?.fighter1?.id ?: "", fightData?.fighter2?.id ?: ""))
                // The scores extra is added only when a scorecard exists, so ShareActivity may
                // receive no scores.
                submittedScores?.let {
                    intent.putExtra(ShareActivity.kScoresKey, it)
                }

                act.startActivity(intent)
            }
        }
    }

    /**
     * Called from onCreate and again on every onResume, because onPause unregisters and discards
     * the listener and manager.
     */
    private fun setupSensorListener() {
        // A listener from an earlier call is unregistered before it is replaced.
        sensorManager?.unregisterListener(sensorEventListener)
        // Resetting both flags means each resume needs a fresh upright-then-landscape gesture
        // before sharing opens again.
        currentlySwitching = false
        closedActivity = true
        sensorEventListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                event?.let {
                    it.sensor?.let { sen ->
                        if (sen.type == Sensor.TYPE_ACCELEROMETER) {
                            if (!currentlySwitching) {
                                // values[0] and values[1] are the accelerometer's x and y
                                // readings; y outweighing x means the device is held upright,
                                // anything else counts as sideways.
                                if (Math.abs(it.values[1]) > Math.abs(it.values[0])) {
                                    // Upright with |y| above 1 arms sharing, for example x = 0.5,
                                    // y = 9.7.
                                    if (it.values[1] > 1 || it.values[1] < -1) {
                                        closedActivity = false
                                    }
                                } else {
                                    // Sideways readings only act after the upright arming step, so
                                    // starting in landscape does not open sharing.
                                    if (!closedActivity) {
                                        // With x = 9.6, y = 0.4 after arming, x > 1 opens sharing
                                        // unreversed; x < -1 opens it reversed; |x| of 1 or less
                                        // does nothing.
                                        if (it.values[0] > 1) {
                                            currentlySwitching = true
                                            loadSharing(false)
                                        } else if (it.values[0] < -1) {
                                            currentlySwitching = true
                                            loadSharing(true)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

            }
        }
        // Null when no activity is attached or the service is unavailable, in which case no
        // listener is registered.
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager?.registerListener(sensorEventListener, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onResume() {
        super.onResume()
        // Set before the listener is registered so a rotation right after resume can already open
        // sharing.
        fragmentVisible = true
        setupSensorListener()
        activity?.let {
            // The prompt appears only until showRotatePrompt marks it seen.
            if (Prefs(it).hasSeenRotateAlert == false) {
                showRotatePrompt()
            }
            // An initial tab passed through LinkMgr is checked here, and the matching tab button
            // is clicked to switch the view.
            val initFightTab = LinkMgr.checkForInitialFightTab(it)
            if (initFightTab != null) {
                if (initFightTab != LinkMgr.FightTabs.EVoting.raw) {
                    if (initFightTab == LinkMgr.FightTabs.EVoting.raw) {
                        votingBtn.performClick()
                    } else if (initFightTab == LinkMgr.FightTabs.EStats.raw) {
                        statsBtn.performClick()
                    }
                }
            }
        }
    }

    /**
     * Undoes onResume and refreshData: it stops sensor updates and socket updates for this fight's
     * topic while the fragment is hidden.
     */
    override fun onPause() {
        super.onPause()
        fragmentVisible = false
        sensorManager?.unregisterListener(sensorEventListener, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        sensorEventListener = null
        sensorManager = null
        SocketManager.removeObserver(this)
        SocketManager.unsubscribeFromTopic(fightTopic)
    }

    /**
     * Fetches the fight, then fills the header, images, scorecard and stats and starts socket
     * updates; UI work runs on the main thread because the callback may not.
     */
    override fun refreshData(manual: Boolean) {
        super.refreshData(manual)

        activity?.let { act ->
            val url = String.format(Locale.ENGLISH, RequestManager.Endpoints.EFightEndpoint.url, fightId)
            RequestManager.getRequest(act, url) { success, message, code, result ->
                activity?.runOnUiThread(Runnable {
                    if (success) {
                        // result is cast to String; a non-String result becomes null, so fightData
                        // ends up null.
                        fightData = Gson().fromJson(result as? String, FightResponseModel::class.java)
                        // Only the status value "live" shows the live badge; a missing status
                        // counts as not live.
                        val isLive = (fightData?.status ?: "") == "live"
                        setLiveStatus(isLive, fightData?.currentRound ?: 0, fightData?.roundsScheduled ?: 0)
                        // The view is gone when the answer comes after the screen was left.
                        view?.findViewById<View>(R.id.toolbar)
                            ?.findViewById<TextView>(R.id.titleTextView)?.text =
                            String.format(
                                getString(R.string.v_format),
                                fightData?.fighter1?.lastname ?: "",
                                fightData?.fighter2?.lastname ?: ""
                            )
                        // Starts the scorecard request, which needs fightData to be set first for
                        // the image ids and round count.
                        updateForFightData()
                        updateForStatsData()

                        // Socket subscription needs a BaseActivity; in other hosts the screen gets
                        // no live updates.
                        if (act is BaseActivity) {
                            SocketManager.subscribeTopic(fightTopic, act)
                            addSocketObserver()
                        }
                    } else {
                        // Failure shows the request's message in a long toast.
                        try {
                            Toast.makeText(act, message, Toast.LENGTH_LONG).show()
                        } catch (err: Error) {
                            err.printStackTrace()
                        }
                    }
                    // Runs on both outcomes so the loading indicator is always cleared.
                    dismissLoading()
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scoring, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The help button's tag carries the fight id for whoever handles its click.
        requireView().findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.help_btn).tag = fightId
        requireView().findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.help_btn).visibility = View.VISIBLE
        boxerAImg = view.findViewById(R.id.fighterAImg)
        boxerBImg = view.findViewById(R.id.fighterBImg)

        votingSpace = view.findViewById(R.id.votingSpace)
        statsSpace = view.findViewById(R.id.statsSpace)

        votingBtn = view.findViewById(R.id.votingBtn)
        statsBtn = view.findViewById(R.id.statsBtn)
        liveView = view.findViewById(R.id.liveView)
        roundLbl = view.findViewById(R.id.roundLbl)

        setupScoringPager(view)
        // This horizontal manager is not attached to any view here; updateFansViewForRound reads
        // its visible positions.
        linearLayoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        statsRecyclerView = view.findViewById(R.id.statsRecyclerView)
        statsRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The stats adapter receives the fragment itself; its fighters are set later by
        // updateForStatsData.
        statsRecyclerView.adapter = StatsAdapter(this)

        // Voting is the default tab, so its button starts disabled; the active tab's button is
        // always the disabled one.
        votingBtn.isEnabled = false
        votingBtn.setOnClickListener {

            val bundle = Bundle()
            bundle.putString("fight_id", fightId.toString())
            logEvent("scorecard_tab_pressed", bundle)

            // The button can only be clicked while enabled, so this flips it to disabled and
            // statsBtn to enabled.
            votingBtn.isEnabled = !votingBtn.isEnabled
            statsBtn.isEnabled = !votingBtn.isEnabled
            statsSpace.visibility = View.GONE
            votingSpace.visibility = View.VISIBLE
            statsRecyclerView.visibility = View.GONE
            scoringPager.visibility = View.VISIBLE
        }

        statsBtn.setOnClickListener {

            val bundle = Bundle()
            bundle.putString("fight_id", fightId.toString())
            logEvent("stats_tab_pressed", bundle)

            // Mirror of the voting handler: stats becomes the disabled, active tab and voting
            // becomes clickable.
            statsBtn.isEnabled = !statsBtn.isEnabled
            votingBtn.isEnabled = !statsBtn.isEnabled
            statsSpace.visibility = View.VISIBLE
            votingSpace.visibility = View.GONE
            statsRecyclerView.visibility = View.VISIBLE
            scoringPager.visibility = View.GONE
        }
    }

    private fun setupScoringPager(view: View) {
        scoringPager = view.findViewById(R.id.scoringPagerView)
        scoringPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        // Keeping one page on each side laid out lets the neighbouring pages show at the edges.
        scoringPager.offscreenPageLimit = 1
        // The sum of the visible peek and the current item's margin is the distance each page is
        // pulled toward the centre.
        val nextItemVisibleWidth = resources.getDimension(R.dimen.score_pager_next_item_visible) + resources.getDimension(R.dimen.score_pager_current_item_horizontal_margin)
        scoringPager.setPageTransformer(object : ViewPager2.PageTransformer {
            override fun transformPage(page: View, position: Float) {
                // Each page shifts by its position: at position 1 it moves left by the full
                // distance, at -1 right by it, at 0 it stays.
                page.translationX = -nextItemVisibleWidth * position
            }
        })
        // The decoration adds the same margin dimension used in the transform, and it is added
        // only while a context exists.
        context?.let {
            scoringPager.addItemDecoration(HorizontalMarginItemDecoration(it, R.dimen.score_pager_current_item_horizontal_margin))
        }
    }

    private fun showRotatePrompt() {
        activity?.let { act ->
            try {
                // A transparent window background lets the inflated layout show without the dialog
                // theme's own background.
                rotatePrompt.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val scoreDialog = act.layoutInflater.inflate(R.layout.dialog_rotateprompt, null)
                val exitScoreDiag = scoreDialog.findViewById<Button>(R.id.rotatePromptOkBtn)
                exitScoreDiag.setOnClickListener { rotatePrompt.dismiss() }
                rotatePrompt.setContentView(scoreDialog)
                rotatePrompt.show()
            } catch (err: Exception) {
                err.printStackTrace()
            } finally {
                // In finally, so the alert counts as seen even if inflating or showing failed and
                // it is not tried again.
                Prefs(act).hasSeenRotateAlert = true
            }
        }
    }

    /**
     * Registers this fragment with SocketManager; onPause removes it again, and refreshData adds
     * it after each successful fight load.
     */
    internal fun addSocketObserver() {
        SocketManager.addObserver(
            this,
            fun(topic: String, jsonData: JsonObject?) {
                // The handler can receive messages for any topic, so only this fight's topic is
                // handled.
                if (topic == fightTopic) {
                    // Each message is expected to hold a "type" string and a "data" object.
                    jsonData?.let { obj ->
                        val data = obj.get("data").asJsonObject
                        val type = obj.get("type").asString

                        if (type == SocketManager.UpdateTypes.ERoundStarted.raw) {

                            // A started round shows the live badge with that round and the
                            // scheduled count.
                            val round = data.get("round").asInt
                            setLiveStatus(true, round, fightData?.roundsScheduled ?: 0)
                        } else if (type == SocketManager.UpdateTypes.ERoundEnded.raw) {

                            val round = data.get("round").asInt
                            setLiveStatus(false, round, fightData?.roundsScheduled ?: 0)
                        } else if (type == SocketManager.UpdateTypes.EScoreEntered.raw) {
                            // No action for score updates.
                        } else if (type == SocketManager.UpdateTypes.EFightFinished.raw) {
                            // A finished fight hides the live badge; kInvalid values are passed,
                            // and they are not displayed because the label updates only when live.
                            setLiveStatus(false, kInvalid, kInvalid)
                        } else if (type == SocketManager.UpdateTypes.EFansviewChanged.raw) {

                            val round = data.get("round").asInt
                            // The Gson array is turned into text and parsed again as an org.json
                            // JSONArray, the type updateFansViewForRound takes.
                            val fansStr = data.get("fans_view").asJsonArray.toString()
                            val fansView = JSONArray(fansStr)
                            // updateFansViewForRound throws when it has to read an empty fans
                            // list, so its errors are caught here.
                            try {
                                updateFansViewForRound(round, fansView)
                            } catch (err: Exception) {
                                err.printStackTrace()
                            }

                        }
                    }
                }
            })
    }

    /**
     * Example: live, round 3, 12 rounds sets the label from roundof_format with 3 and 12; not live
     * keeps the last label text and only hides the badge.
     */
    internal fun setLiveStatus(isLive: Boolean, round: Int, numberOfRounds: Int) {
        if (isLive) {
            roundLbl.text =
                String.format(Locale.getDefault(), getString(R.string.roundof_format), round, numberOfRounds)
        }
        // INVISIBLE keeps the badge's space in the layout, so nothing moves when it toggles.
        liveView.visibility = if (isLive) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Stores the fans percentages on the adapter's entry for the round, then redraws either the
     * on-screen cell or the adapter item.
     */
    internal fun updateFansViewForRound(round: Int, fansView: JSONArray?) {
        fansView?.let {
            // No update happens when the adapter has no entered data for the round or fansView is
            // null.
            val data = scoringAdapter.findEnteredDataForRound(round)
            data?.let { enteredData ->

                val fansArr = ArrayList<Int>()
                for (i in 0 until it.length()) {
                    // Only Int elements are kept; other entries are dropped, so [60, "x", 40]
                    // becomes [60, 40].
                    if (it[i] is Int) {
                        fansArr.add(it[i] as Int)
                    }
                }

                // Saved on the entry so the cell shows the new values even when it is bound again
                // later.
                enteredData.fansView = fansArr
                /** Find the screen fans and update current state for the round or refresh cell */
                val adaptIndex = (round - 1)
                val firstIndex = linearLayoutManager.findFirstVisibleItemPosition()
                val lastIndex = linearLayoutManager.findLastVisibleItemPosition()

                // Round 5 gives adapter index 4; if that equals the first or last visible position
                // the cell is updated in place with first() and last(), which throws on an empty
                // list.
                if (adaptIndex == firstIndex || adaptIndex == lastIndex) {
                    scoringPager.getChildAt(adaptIndex).findViewById<FansView>(R.id.fansView).setPercentages(fansArr.first(), fansArr.last(), true, true)
                } else {
                    // Other positions are rebound from the stored fansView instead of being drawn
                    // directly.
                    scoringAdapter.notifyItemChanged(adaptIndex)
                }
            }
        }
    }

    /**
     * Gives the stats adapter both fighters from fightData; null fighters are passed on when no
     * fight is loaded.
     */
    internal fun updateForStatsData() {
        (statsRecyclerView.adapter as? StatsAdapter)?.fighterA = fightData?.fighter1
        (statsRecyclerView.adapter as? StatsAdapter)?.fighterB = fightData?.fighter2
    }

    /**
     * Loads both fighter images, rebuilds the draft scores, then fetches the scorecard and builds
     * the scoring pager's adapter from both.
     */
    internal fun updateForFightData() {
        fightData?.fighter1?.id?.let {
            Picasso.get().load(String.format(Locale.ENGLISH, RequestManager.kFighterImagesUri, it)).into(boxerAImg)
        }
        fightData?.fighter2?.id?.let {
            Picasso.get().load(String.format(Locale.ENGLISH, RequestManager.kFighterImagesUri, it)).into(boxerBImg)
        }

        // Drafts always start fresh; 12 scheduled rounds give 12 stubs numbered 1 to 12, each
        // scored 10 and 10.
        stubScores.clear()
        while (stubScores.size < (fightData?.roundsScheduled ?: 0)) {
            val stub = ScorecardPredictionModel(stubScores.size + 1, mutableListOf(10, 10))
            stubScores.add(stub)
        }

        activity?.let { act ->

            showLoading()
            // Shows the loading indicator before the request; both outcomes of the callback clear
            // it.
            val url = String.format(Locale.ENGLISH, RequestManager.Endpoints.EFightScorecardEndpoint.url, fightId)
            RequestManager.getRequest(act, url) { success, _, code, result ->
                act.runOnUiThread(Runnable {

                    if (success) {

                        // The adapter is built only while fightData is set, because it needs the
                        // fight itself.
                        fightData?.let { data ->
                            submittedScores = Gson().fromJson(result as? String, ScorecardResponseModel::class.java)
                            submittedScores?.let { scores ->

                                scoringAdapter = ScoringAdapter(data, stubScores, scores, this)
                                scoringPager.adapter = scoringAdapter
                            }
                        }
                    } else {

                        // A 404 means no scorecard yet, so an empty one with kInvalid as its id is
                        // used and voting still works; other failures leave the pager without a
                        // new adapter.
                        if (code == 404) {

                            fightData?.let { data ->

                                submittedScores = ScorecardResponseModel(kInvalid, arrayListOf(), fightId)
                                submittedScores?.let { scores ->

                                    scoringAdapter = ScoringAdapter(data, stubScores, scores, this)
                                    scoringPager.adapter = scoringAdapter
                                }
                            }
                        }
                    }
                    dismissLoading()
                })
            }
        }
    }

    /**
     * Posts the draft score for one round, and on success swaps it into submittedScores and
     * refreshes the fans view from the response.
     */
    fun lockinScoreForRound(round: Int) {
        // Rounds are 1-based; index must be below stubScores.size or the lookups below throw.
        val index = round - 1

        // An empty scorecard is created so the merge after a successful post has a list to add to.
        if (submittedScores == null) {
            submittedScores = ScorecardResponseModel(kInvalid, arrayListOf(), fightId)
        }

        // first() is fighter A and last() fighter B; a null score list falls back to 10.
        val a = stubScores[index].score?.first() ?: 10
        val b = stubScores[index].score?.last() ?: 10

        val voteRequest =
            VoteRequestModel(fightId, round, arrayListOf(a, b))

        val paramObject =
            Gson().toJsonTree(voteRequest, VoteRequestModel::class.java) as? JsonObject

        activity?.let { act ->

            showLoading()
            val url = String.format(Locale.ENGLISH, RequestManager.Endpoints.EFightVoteEndpoint.url, fightId)
            // The fight id is both in the URL and in the body built from VoteRequestModel.
            RequestManager.postRequest(act, false, url, paramObject) { success, message, result ->
                act.runOnUiThread(Runnable {

                    if (success) {

                        val bundle = Bundle()
                        bundle.putString("fight_id", fightId.toString())
                        bundle.putString("round", round.toString())
                        logEvent("score_entered", bundle)

                        // Any earlier score for this round is removed first, so the list holds at
                        // most one entry per round.
                        val tempRound = submittedScores?.scores ?: ArrayList()
                        for (scoreItem in tempRound) {
                            if (scoreItem.round != null) {
                                if (scoreItem.round == round) {
                                    submittedScores?.scores?.remove(scoreItem)
                                    break
                                }
                            }
                        }
                        // The stub object itself is added, so the draft and the submitted list
                        // share it until editScoreForRound replaces the draft entry.
                        submittedScores?.scores?.add(stubScores[index])
                        scoringAdapter.notifyDataSetChanged()

                        try {
                            // The response may carry a "fans_view" array; if it is missing, null
                            // is passed and nothing changes.
                            val responseJson = if (result is String) JSONObject(result) else null
                            val fansViewToUpdate = responseJson?.optJSONArray("fans_view")
                            updateFansViewForRound(round, fansViewToUpdate)
                        } catch (err: Exception) {
                            err.printStackTrace()
                        }

                    } else {
                        try {

                            // With no message from the request, the "message" field of the
                            // response body is shown instead; a missing body is read as "{}" and
                            // shows an empty toast.
                            if (message.isNullOrEmpty() == true) {

                                val responseJson = JSONObject(result as? String ?: "{}")
                                try {
                                    act.runOnUiThread {
                                        val errorResult = responseJson.optString("message", "")
                                        Toast.makeText(act, errorResult, Toast.LENGTH_LONG).show()
                                    }
                                } catch (err: Error) {
                                    err.printStackTrace()
                                }
                            } else {

                                try {
                                    act.runOnUiThread {
                                        Toast.makeText(act, message, Toast.LENGTH_LONG).show()
                                    }
                                } catch (err: Error) {
                                    err.printStackTrace()
                                }
                            }
                        } catch (err: Error) {
                            err.printStackTrace()
                        }
                    }
                    dismissLoading()
                })
            }
        }
    }

    /**
     * Overwrites the draft for one round with fighter A's and fighter B's scores; round must be
     * between 1 and stubScores.size.
     */
    public fun updateScoreForRound(round: Int, fighterAScore: Int, fighterBScore: Int) {
        stubScores[(round - 1)].score = arrayListOf(fighterAScore, fighterBScore)
    }

    /**
     * Moves a submitted round back into the draft: its score is copied into a new stub and the
     * submitted entry is removed.
     */
    public fun editScoreForRound(round: Int) {
        val index = round - 1
        // With no scorecard, an empty list is scanned and nothing changes.
        val tempRound = submittedScores?.scores ?: ArrayList<ScorecardPredictionModel>().toMutableList()

        for (scoreItem in tempRound) {
            if (scoreItem.round != null) {
                if (scoreItem.round == round) {
                    // A new model replaces the draft entry, so it no longer shares the object
                    // added by lockinScoreForRound.
                    stubScores[index] = ScorecardPredictionModel(scoreItem.round, scoreItem.score)
                    submittedScores?.scores?.remove(scoreItem)

                    // Returning right after the removal stops the loop before it iterates the
                    // changed list again.
                    scoringAdapter.notifyDataSetChanged()
                    return
                }
            }
        }
    }
}
