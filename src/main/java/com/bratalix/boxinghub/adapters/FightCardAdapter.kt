/*
 * Feeds a RecyclerView with one header row followed by one row per fight taken from a
 * FightCardStructure. Before each fight row is bound, the adapter looks up the user's stored
 * prediction in existingPrediction and turns it into a Prediction display value and a
 * PredictionState. It passes these, together with a section title, to FightCardHolder. The header
 * row shows an image loaded with Picasso and a prediction button whose label depends on how many
 * fights are live or finished and whether a prediction exists. Header clicks go out through
 * FightCardDelegate, and row clicks go to the owning FightCardFragment.
 */
package com.bratalix.boxinghub.adapters

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.inflate
import com.selvabex.checkdpredictor.PredictionMgr
import com.selvabex.checkdpredictor.data.ExistingPredictionFightPrediction
import com.selvabex.checkdpredictor.data.PredictionElement
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.config.Coverage
import com.bratalix.boxinghub.config.kInvalid
import com.bratalix.boxinghub.data.FightCardStructure
import com.bratalix.boxinghub.data.FightModel
import com.bratalix.boxinghub.data.RemindersManager
import com.bratalix.boxinghub.data.RequestManager
import com.bratalix.boxinghub.fragments.FightCardFragment
import com.bratalix.boxinghub.views.FansView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * When fightdata is null the list holds only the header row. isMMA only changes which label is
 * shown for a "ko" prediction.
 */
class FightCardAdapter(private val fightdata: FightCardStructure?,
                       private val fragment: FightCardFragment,
                       private val del: FightCardDelegate,
                       private val isMMA: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives taps from the header row; FightCardHeaderHolder.onClick picks which of the two
     * methods to call.
     */
    interface FightCardDelegate {
        fun predictionBtnPressed()
        fun showFzPlusAlert()
    }

    /**
     * The setter calls notifyDataSetChanged, so the header label, every prediction text and every
     * tick or cross icon are rebuilt. Assigning the same value again still triggers a full rebind.
     */
    var existingPrediction: ExistingPredictionFightPrediction? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Only position 0 gets TYPE_HEADER; every other position is a fight row.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    /**
     * Any view type other than TYPE_ITEM produces a header holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> FightCardHolder(parent.inflate(R.layout.item_fightcard), fragment)
            else -> FightCardHeaderHolder(parent.inflate(R.layout.header_fightcard), fragment, del)
        }
    }

    /**
     * The extra one is the header row, so a null structure or an empty fight list still yields a
     * count of 1.
     */
    override fun getItemCount(): Int = (fightdata?.allFights?.size ?: 0) + 1

    override fun getItemViewType(position: Int): Int = if (isPositionHeader(position)) TYPE_HEADER else TYPE_ITEM


    /**
     * Gives a section title only to the fight that equals (by ==) the first element of
     * upcomingFights or finishedFights. As a result, each group's title appears once, above its
     * first row. Live fights and all later fights in a group get "", which setHeader turns into a
     * hidden header.
     */
    private fun getHeaderTitleForFight(fight: FightModel?): String {
        if (fight == null) return ""

        if (fight.status == "live") return ""

        return when (fight) {
            fightdata?.upcomingFights?.firstOrNull() -> fragment.getString(R.string.upcoming)
            fightdata?.finishedFights?.firstOrNull() -> fragment.getString(R.string.finished)
            else -> ""
        }
    }

    /**
     * Picks the header button label, where null hides the button. Example: with 5 fights all
     * finished, it returns view_results if a prediction exists and null otherwise. With 2 of 5
     * finished or live, it returns view_predictions only when a prediction exists. With nothing
     * started, it returns edit_predictions or predict_the_fight_night. A null fightdata makes both
     * counts null, so they compare equal and the first branch is taken.
     */
    private fun getHeaderPredictionTitleForFight(): String? {
        val allFightCount = fightdata?.allFights?.size
        val finishedFightCount = fightdata?.finishedFights?.size
        return when (allFightCount == finishedFightCount) {
            true -> if (existingPrediction != null) fragment.getString(R.string.view_results) else null
            // Elvis binds tighter than the comparison, so each side reads as (size ?: 0) > 0.
            false -> when (fightdata?.liveFights?.size ?: 0 > 0 || fightdata?.finishedFights?.size ?: 0 > 0) {
                true -> {
                    if (existingPrediction != null) {
                        fragment.getString(R.string.view_predictions)
                    } else {
                        null
                    }
                }
                else -> if (existingPrediction != null) fragment.getString(R.string.edit_predictions) else fragment.getString(R.string.predict_the_fight_night)
            }
        }
    }

    /**
     * Returns the first prediction whose fight_id matches, or null when there is no stored
     * prediction or no entry for this fight.
     */
    private fun findPredictionForFight(fightId: Int): PredictionElement? {
        return existingPrediction?.predictions?.filter { it.fight_id == fightId }?.firstOrNull()
    }

    /**
     * Builds the text inputs for one row's prediction label, or returns null when the user made no
     * prediction for this fight.
     */
    private fun getPrediction(fight: FightModel): Prediction? {
        val existingPrediction = findPredictionForFight(fight.id ?: kInvalid) ?: return null

        // a predicted winner id of 0 stands for a draw
        if (existingPrediction.winner_fighter_id == 0) {
            // For a draw the name is "?" and result is the raw EDraw value, which
            // getTextForPrediction checks to choose the draw wording. winnerCorrect records
            // whether the actual result was a draw, and methodCorrect is fixed to true.
            return Prediction("?",
                    PredictionMgr.Decision.EDraw.raw,
                    PredictionMgr.outcomeIsDraw(
                            PredictionMgr.Decision.from(existingPrediction.actual_result ?: "")
                    ),
                    true
            )
        }

        // Any winner id that does not equal fighter1Id, including one matching neither fighter,
        // yields fighter 2's name.
        val fighterName = if (fight.fighter1Id == existingPrediction.winner_fighter_id) {
            "${fight.fighter1Firstname} ${fight.fighter1Lastname}"
        } else {
            "${fight.fighter2Firstname} ${fight.fighter2Lastname}"
        }

        // Translates known method codes into display strings; any other code is shown as stored,
        // and a null code becomes "?" below.
        val result = when (existingPrediction.result) {
            "pd" -> fragment.getString(R.string.pred_decision)
            "ko" -> {
                if (isMMA) {
                    fragment.getString(R.string.pred_kotkosub)
                } else {
                    fragment.getString(R.string.pred_kotko)
                }
            }
            else -> {
                existingPrediction.result
            }
        }

        // Computed whatever the fight status is; the colours that use it only appear when
        // bindFightCard is given a non-awaiting state.
        val winnerCorrect = existingPrediction.actual_winner == existingPrediction.winner_fighter_id

        // The correctness of the method is judged by PredictionMgr against the actual_result
        // stored with the prediction, with an empty string passed when it is null.
        val methodCorrect = PredictionMgr.outcomeCorrect(existingPrediction.result,
                PredictionMgr.Decision.from( existingPrediction.actual_result ?: "")
        )
        return Prediction(fighterName,
                result ?: "?",
                winnerCorrect,
                methodCorrect
        )

    }

    /**
     * Decides which icon the row shows. Only fights with status "finished" can be judged; anything
     * else, or a finished fight without a prediction, is EAwaiting. This uses the fight's own
     * winnerId and decision, whereas getPrediction colours the text from the actual_winner and
     * actual_result stored in the prediction.
     */
    private fun getPredictionState(fight: FightModel): PredictionState {
        return if (fight.status == "finished") {
            val existingPrediction = findPredictionForFight(fight.id ?: kInvalid) ?: return PredictionState.EAwaiting
            // A predicted winner id of 0 counts as correct when the fight's decision is a draw
            // outcome.
            if ((existingPrediction.winner_fighter_id == 0) && PredictionMgr.outcomeIsDraw(PredictionMgr.Decision.from(fight.decision ?: ""))) {
                return PredictionState.ECorrect
            }
            // Winner and method must both match for ECorrect. For example, if fighter 12 was
            // picked by "ko" and fighter 12 won on a decision that outcomeCorrect rejects, the
            // state is EIncorrect even if the name is coloured as a correct winner.
            when (fight.winnerId == existingPrediction.winner_fighter_id && PredictionMgr.outcomeCorrect(existingPrediction.result,
                            PredictionMgr.Decision.from(fight.decision ?: ""))) {
                true -> PredictionState.ECorrect
                false -> PredictionState.EIncorrect
            }
        } else {
            PredictionState.EAwaiting
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FightCardHolder){

            // The header occupies position 0, so position 1 maps to allFights[0].
            val relpos = position -1

            val fight = fightdata?.allFights?.get(relpos)

            val prediction = if (fight != null) getPrediction(fight) else null

            val predState = if (fight == null) PredictionState.EAwaiting else getPredictionState(fight)

            holder.bindFightCard(fight, getHeaderTitleForFight(fight), prediction, predState)

        } else if (holder is FightCardHeaderHolder){
            // hasPremiumFights controls whether the FZ Plus button is shown.
            holder.bindFightCardHeader(getHeaderPredictionTitleForFight(), fightdata?.hasPremiumFights ?: false)
        }
    }

    private fun isPositionHeader(position: Int): Boolean = position == 0

    /**
     * Holds the header row. It registers itself as the click listener for both the prediction
     * button and the FZ Plus button.
     */
    class FightCardHeaderHolder(v: View, fcf: FightCardFragment, private val del: FightCardDelegate) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View
        private var owner: FightCardFragment
        private val imgView: ImageView
        private val predictionBtn: LinearLayout
        private val predictionBtnLbl: TextView
        private val fzPlusBtn: Button

        init {
            this.view = v
            this.owner = fcf
            imgView = view.findViewById(R.id.headerImg)
            predictionBtn = view.findViewById(R.id.predictionBtn)
            predictionBtn.setOnClickListener(this)

            predictionBtnLbl = view.findViewById(R.id.predictionBtnLbl)
            fzPlusBtn = view.findViewById(R.id.fzPlusBtn)
            fzPlusBtn.setOnClickListener(this)
        }

        /**
         * Applies the button states on every bind. It then starts an image load whose callback
         * shows the image on success and hides it on failure; until the callback runs, the image
         * keeps whatever visibility it had.
         */
        fun bindFightCardHeader (predictionTitle: String?, showFzPlus: Boolean) {

            fzPlusBtn.visibility = when (showFzPlus){
                true -> View.VISIBLE
                false -> View.GONE
            }

            if (predictionTitle != null){
                predictionBtnLbl.text = predictionTitle
                predictionBtn.visibility = View.VISIBLE
            } else {
                predictionBtn.visibility = View.GONE
            }

            // Locale.ENGLISH keeps the fight night id formatted with ASCII digits whatever the
            // device locale is.
            val imgUrl = String.format(Locale.ENGLISH, RequestManager.kFightnightImgagesUri, owner.fightnightId)
            Picasso.get().load(imgUrl).into(imgView, object : Callback {
                override fun onSuccess() {
                    println("success")
                    imgView.visibility = View.VISIBLE
                }

                override fun onError(e: Exception) {
                    println("failure")
                    imgView.visibility = View.GONE
                }
            })
        }

        /**
         * Only the two buttons use this listener, so anything that is not fzPlusBtn is the
         * prediction button.
         */
        override fun onClick(v: View) {
            if (v == fzPlusBtn){
                del.showFzPlusAlert()
            } else {
                del.predictionBtnPressed()
            }
        }
    }

    /**
     * Holds one fight row. Sub-views are looked up once: the fields are initialised in declaration
     * order, so the container views exist before init searches inside them. The ?. calls skip any
     * view the layout does not contain.
     */
    class FightCardHolder(v: View, private val fcf: FightCardFragment) : RecyclerView.ViewHolder(v) {

        private var view: View = v
        private var owner: FightCardFragment = fcf
        private val outSdf = SimpleDateFormat("", Locale.getDefault())

        //prediction
        private var predictionView: LinearLayout = view.findViewById(R.id.predictionView)
        /**
         * predictionView is non-nullable, so the row layout must contain both predictionView and
         * predictionLbl.
         */
        private var predictionLbl: TextView = predictionView.findViewById(R.id.predictionLbl)

        //header
        private var sectionHeaderView: View? = view.findViewById(R.id.sectionHeaderView)
        private var sectionHeaderTitle: TextView? = null

        //fighters
        private var fighterView: View? = view.findViewById(R.id.fighterView)
        private var boxerAName: TextView? = null
        private var boxerARecord: TextView? = null
        private var boxerAPhoto: ImageView? = null
        private var boxerAWinImg: ImageView? = null
        private var boxerBName: TextView? = null
        private var boxerBRecord: TextView? = null
        private var boxerBPhoto: ImageView? = null
        private var boxerBWinImg: ImageView? = null
        private var liveIcon: ImageView? = null
        private var scoreFightBtn: Button? = null

        //upcoming fight
        private var upcomingView: View? = view.findViewById(R.id.upcoming_view)
        private var reminderBtn: Button? = null
        private var weightLbl: TextView? = null
        private var roundsLbl: TextView? = null

        //finished fight
        private var finishedView: View? = view.findViewById(R.id.finished_view)
        private var roundLbl: TextView? = null
        private var methodLbl: TextView? = null

        private var fansViewLayout: View? = view.findViewById(R.id.fansview_view)
        private var fansView: FansView? = null

        private var reminderLayout: View? = view.findViewById(R.id.reminderLayout)

        /**
         * Set on each bind; click lambdas below read the fight captured from the bind parameter.
         */
        private var fight: FightModel? = null

        init {
            outSdf.timeZone = TimeZone.getDefault()

            sectionHeaderTitle = sectionHeaderView?.findViewById(R.id.sectionHeaderTitle)
            boxerAName = fighterView?.findViewById(R.id.fighterANameLbl)
            boxerARecord = fighterView?.findViewById(R.id.fighterARecordLbl)
            boxerAPhoto = fighterView?.findViewById(R.id.fighterAImg)
            boxerAWinImg = fighterView?.findViewById(R.id.boxerAWinImg)
            boxerBName = fighterView?.findViewById(R.id.fighterBNameLbl)
            boxerBRecord = fighterView?.findViewById(R.id.fighterBRecordLbl)
            boxerBPhoto = fighterView?.findViewById(R.id.fighterBImg)

            boxerBWinImg = fighterView?.findViewById(R.id.boxerBWinImg)
            liveIcon = view.findViewById(R.id.liveIcon)
            scoreFightBtn = view.findViewById(R.id.scoreFightBtn)

            reminderBtn = upcomingView?.findViewById(R.id.reminderBtn)
            weightLbl = upcomingView?.findViewById(R.id.weightLbl)
            roundsLbl = upcomingView?.findViewById(R.id.roundsLbl)

            roundLbl = finishedView?.findViewById(R.id.roundLbl)
            methodLbl = finishedView?.findViewById(R.id.methodLbl)

            fansView = fansViewLayout?.findViewById(R.id.fansView)

        }

        /**
         * Rows are recycled, so every branch sets the visibility of each section it uses, and the
         * win markers and photo alpha are reset before branching. Status "live" and "upcoming"
         * clear the row click listener, while any other status, null included, is treated as
         * finished and makes the whole row clickable.
         */
        fun bindFightCard(fight: FightModel?, headerTitle: String, prediction: Prediction?, predictionState: PredictionState) {
            this.fight = fight

            setHeader(headerTitle)

            // The icon reflects the judged state, while colouring of the text is only turned on
            // once the fight is judged correct or incorrect.
            if (prediction != null){

                when (predictionState){
                    PredictionState.EAwaiting -> {
                        getTextForPrediction(prediction, false)
                        predictionLbl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.predictor_small, 0, 0, 0)
                    }
                    PredictionState.ECorrect -> {
                        getTextForPrediction(prediction, true)
                        predictionLbl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_tick_small, 0, 0, 0)

                    }
                    PredictionState.EIncorrect -> {
                        getTextForPrediction(prediction, true)
                        predictionLbl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cross_small, 0, 0, 0)

                    }
                }

                predictionView.visibility = View.VISIBLE
            } else {
                // Text is cleared as well as hidden so a recycled row keeps no earlier prediction.
                predictionLbl.text = ""
                predictionView.visibility = View.GONE
            }

            boxerAName?.let {
                it.text = String.format(Locale.getDefault(), "%s %s", fight?.fighter1Firstname, fight?.fighter1Lastname)
            }
            boxerBName?.let {
                it.text = String.format(Locale.getDefault(), "%s %s", fight?.fighter2Firstname, fight?.fighter2Lastname)
            }
            boxerARecord?.let {
                it.text = String.format(Locale.getDefault(), "%d-%d-%d", fight?.fighter1Won, fight?.fighter1Lost, fight?.fighter1Drawn)
            }
            boxerBRecord?.let {
                it.text = String.format(Locale.getDefault(), "%d-%d-%d", fight?.fighter2Won, fight?.fighter2Lost, fight?.fighter2Drawn)
            }

            boxerAWinImg?.visibility = View.GONE
            boxerBWinImg?.visibility = View.GONE
            boxerAPhoto?.alpha = 1.0f
            boxerBPhoto?.alpha = 1.0f

            // Photo URLs are built by formatting the fighter id into kFighterImagesUri with
            // Locale.ENGLISH.
            fight?.fighter1Id?.let {
                val url = String.format(Locale.ENGLISH, RequestManager.kFighterImagesUri, it)

                Picasso.get().load(url).into(boxerAPhoto)
            }

            fight?.fighter2Id?.let {
                val url = String.format(Locale.ENGLISH, RequestManager.kFighterImagesUri, it)

                Picasso.get().load(url).into(boxerBPhoto)
            }

            when (fight?.status) {
                "live" -> {
                    view.setOnClickListener(null)

                    liveIcon?.visibility = View.VISIBLE

                    scoreFightBtn?.visibility = View.VISIBLE
                    scoreFightBtn?.text = scoreFightBtn?.context?.getString(R.string.scorefight)
                    // Scoring a live fight and opening a finished fight's scorecard both go
                    // through optionBtnPressed with the fight id, or kInvalid when it is null.
                    scoreFightBtn?.setOnClickListener {
                        owner.optionBtnPressed(fight?.id ?: kInvalid)
                    }

                    finishedView?.visibility = View.GONE

                    upcomingView?.visibility = View.GONE

                    fansViewLayout?.visibility = View.VISIBLE

                    setFansView(fight?.fansView)
                }
                "upcoming" -> {
                    view.setOnClickListener(null)

                    roundsLbl?.let {
                        // A null rounds count is shown as 0 Rounds.
                        it.text = String.format(Locale.getDefault(), "%d Rounds", fight?.roundsScheduled ?: 0)
                    }

                    // Capitalises every piece split by hyphens and then by spaces. For example,
                    // "super middle-weight" becomes "Super middle-Weight" after the first pass and
                    // "Super Middle-Weight" after the second. A null weight class shows "-".
                    weightLbl?.text = fight?.weightClass?.split(*charArrayOf('-'))?.joinToString("-") { it.capitalize() }?.split(*charArrayOf(' '))?.joinToString(" ") { it.capitalize() } ?: "-"

                    liveIcon?.visibility = View.INVISIBLE

                    scoreFightBtn?.visibility = View.GONE

                    // Reminder setup runs only while the fragment has a context. When it does not,
                    // the reminder button keeps its state from the previous bind.
                    owner.context?.let {
                        val fightnightId = fight?.fightnightId ?: kInvalid
                        // RemindersManager takes the fight id as a string, formatted with ASCII
                        // digits.
                        val fightId = String.format(Locale.ENGLISH, "%d", fight?.id ?: kInvalid)

                        reminderBtn?.isSelected = RemindersManager.hasReminder(fightnightId, fightId, it)

                        reminderBtn?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                owner.reminderBtnPressed(fight?.id ?: kInvalid)
                            }
                        })

                        // Fights of standard coverage get no reminder button; every other type
                        // shows it.
                        if (fight?.type == Coverage.EStandard.raw){
                            reminderBtn?.visibility = View.GONE
                        } else {
                            reminderBtn?.visibility = View.VISIBLE
                        }
                    }

                    // The reminder layout is shown only for premium coverage, independently of the
                    // button check above.
                    reminderLayout?.visibility = if (Coverage.EPremium.raw == fight?.type) View.VISIBLE else View.GONE

                    finishedView?.visibility = View.GONE

                    upcomingView?.visibility = View.VISIBLE

                    fansViewLayout?.visibility = View.GONE
                }
                else -> {
                    // If the winner id matches neither fighter, both markers stay hidden from the
                    // reset above.
                    if ((fight?.winnerId ?: kInvalid) == (fight?.fighter1Id ?: 0)) {
                        boxerAWinImg?.visibility = View.VISIBLE
                        boxerBWinImg?.visibility = View.GONE
                    } else if ((fight?.winnerId ?: kInvalid) == (fight?.fighter2Id ?: 0)) {
                        boxerAWinImg?.visibility = View.GONE
                        boxerBWinImg?.visibility = View.VISIBLE
                    }

                    liveIcon?.visibility = View.INVISIBLE

                    scoreFightBtn?.visibility = View.VISIBLE
                    // The scorecard label is upper-cased in the default locale.
                    scoreFightBtn?.text = scoreFightBtn?.context?.getString(R.string.scorecard)?.toUpperCase()
                    scoreFightBtn?.setOnClickListener {
                        owner.optionBtnPressed(fight?.id ?: kInvalid)
                    }

                    finishedView?.visibility = View.VISIBLE

                    upcomingView?.visibility = View.GONE

                    fansViewLayout?.visibility = View.VISIBLE

                    roundLbl?.let {
                        it.text = String.format(Locale.getDefault(), "Round %d", fight?.roundsFought ?: 0)
                    }

                    // A null decision is shown as "-".
                    methodLbl?.text = fight?.decision?.toUpperCase(Locale.getDefault()) ?: "-"

                    setFansView(fight?.fansView)

                    // In the finished state, tapping anywhere on the row does the same as the
                    // scorecard button.
                    view.setOnClickListener {
                        owner.optionBtnPressed(fight?.id ?: kInvalid)
                    }

                }
            }
        }

        /**
         * Builds the styled "you predicted" sentence. When coloured is false, every highlighted
         * part uses the neutral dark colour. The colours come from fcf.requireContext(), so the
         * fragment must be attached when this runs.
         */
        private fun getTextForPrediction(prediction: Prediction, coloured: Boolean){

            // The draw branch bolds everything after the prefix and colours the draw word green
            // when winnerCorrect, otherwise coral red.
            if (prediction.result == PredictionMgr.Decision.EDraw.raw) {
                val sps = SpannableStringBuilder()
                sps.append(predictionLbl.context.getString(R.string.youpredicteda))
                val bold = StyleSpan(Typeface.BOLD)
                var eStart = sps.length


                var color = ContextCompat.getColor(fcf.requireContext(), R.color.DarkJungleGreen)
                if (coloured) {
                    if (prediction.winnerCorrect) {
                        color = ContextCompat.getColor(fcf.requireContext(), R.color.pred_MediumSeaGreen)
                    } else {
                        color = ContextCompat.getColor(fcf.requireContext(), R.color.pred_CoralRed)
                    }
                }
                val nameColourSpan = ForegroundColorSpan(color)
                var nStart = sps.length
                sps.append(predictionLbl.context.getString(R.string.draw))

                sps.setSpan (nameColourSpan, nStart, sps.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                sps.setSpan(bold, eStart, sps.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                predictionLbl.text = SpannedString(sps)
            } else {
                val sps = SpannableStringBuilder()
                sps.append(predictionLbl.context.getString(R.string.youpredicted))
                val bold = StyleSpan(Typeface.BOLD)
                // The fighter name is bold and coloured by winnerCorrect.
                var nStart = sps.length
                var color = ContextCompat.getColor(fcf.requireContext(), R.color.DarkJungleGreen)
                if (coloured) {
                    if (prediction.winnerCorrect) {
                        color = ContextCompat.getColor(fcf.requireContext(), R.color.pred_MediumSeaGreen)
                    } else {
                        color = ContextCompat.getColor(fcf.requireContext(), R.color.pred_VividAuburn)
                    }
                }
                val nameColourSpan = ForegroundColorSpan(color)
                sps.append(prediction.fighterName)
                sps.setSpan (nameColourSpan, nStart, sps.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                sps.setSpan(bold, nStart, sps.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // After the "to win by" text, the method is bold and coloured by methodCorrect.
                // rStart and rsStart are the same offset, so both spans cover exactly the method
                // text.
                sps.append(predictionLbl.context.getString(R.string.towinby))
                val bold2 = StyleSpan(Typeface.BOLD)
                var rStart = sps.length

                var methodColor = ContextCompat.getColor(fcf.requireContext(), R.color.DarkJungleGreen)
                if (coloured){
                    if (prediction.methodCorrect){
                        methodColor = ContextCompat.getColor(fcf.requireContext(), R.color.pred_MediumSeaGreen)
                    } else {
                        methodColor = ContextCompat.getColor(fcf.requireContext(), R.color.pred_VividAuburn)
                    }
                }
                val methodnameColourSpan = ForegroundColorSpan(methodColor)
                var rsStart = sps.length
                sps.append(prediction.result)
                sps.setSpan (methodnameColourSpan, rsStart, sps.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                sps.setSpan(bold2, rStart, sps.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                // Copying to SpannedString gives the label a fixed snapshot of text and spans.
                predictionLbl.text = SpannedString(sps)
            }
        }

        /**
         * An empty title hides the whole section header; only the first fight of each group gets a
         * non-empty one.
         */
        private fun setHeader(headerTitle: String){
            sectionHeaderTitle?.text = headerTitle
            if (headerTitle.count() > 0) {
                sectionHeaderView?.visibility = View.VISIBLE
            } else {
                sectionHeaderView?.visibility = View.GONE
            }
        }

        /**
         * The first and last list entries are passed as fighter 1 and fighter 2 percentages, and a
         * null list gives 0 and 0. Animation is off so values appear directly each time a row is
         * bound.
         */
        private fun setFansView(fView: List<Int>?) {
            fansView?.setPercentages(fView?.first() ?: 0, fView?.last() ?: 0, showPercentages = true, animate = false)
        }

    }

    /**
     * result holds either display text for the method or the raw EDraw value that marks a
     * predicted draw.
     */
    data class Prediction(val fighterName: String, val result: String, val winnerCorrect: Boolean, val methodCorrect: Boolean)

    /**
     * EAwaiting shows the predictor icon, ECorrect a tick and EIncorrect a cross on the prediction
     * label.
     */
    enum class PredictionState {
        EAwaiting,
        ECorrect,
        EIncorrect,
    }
}
