/*
 * Shows one scorecard row per scheduled round of a fight and reports score changes back to the
 * fragment. For each row, onBindViewHolder checks whether the user has already submitted a score
 * for that round. If so, it binds a read-only view with the fans' split and the user's score. If
 * not, it binds an editable view whose plus/minus buttons start from the stub predictions. Edits,
 * lock-ins and edit requests go to ScoringFragment through the holder's stored round number. Every
 * row shows running totals summed over all submitted scores.
 */
package com.bratalix.boxinghub.adapters

import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selvabex.checkdconfig.inflate
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.config.kInvalid
import com.bratalix.boxinghub.config.kRotateTipRound
import com.bratalix.boxinghub.data.FightResponseModel
import com.bratalix.boxinghub.data.Judge
import com.bratalix.boxinghub.data.Round
import com.bratalix.boxinghub.data.ScorecardPredictionModel
import com.bratalix.boxinghub.data.ScorecardResponseModel
import com.bratalix.boxinghub.fragments.ScoringFragment
import com.bratalix.boxinghub.views.FansView

import java.util.Locale

/**
 * stubScores is indexed by 0-based position for rounds without a submission, so it needs at least
 * roundsScheduled entries or binding such a row throws an index error.
 */
class ScoringAdapter(
    private val fightData: FightResponseModel,
    private val stubScores: ArrayList<ScorecardPredictionModel>,
    private val submittedScores: ScorecardResponseModel,
    private val fragment: ScoringFragment)
    : RecyclerView.Adapter<ScoringAdapter.ScoringHolder>() {
    /**
     * Flipped to true the first time the tip round is bound and never reset, so later binds of
     * that round hide the prompt instead of showing it again.
     */
    private var rotateTipShown = false
    /**
     * A recycled holder is rebound with a new round, so click listeners read the round field when
     * clicked rather than capturing it at bind time.
     */
    class ScoringHolder(v: View, fragment: ScoringFragment) : RecyclerView.ViewHolder(v) {
        private var view: View = v
        private var owner = fragment
        /**
         * 1-based round number set by each bind; it stays kInvalid until the first bind.
         */
        private var round: Int = kInvalid

        /**
         * Reads both labels back as integers, falling back to 10 when a label does not parse, and
         * sends the pair to the fragment for the current round.
         */
        private fun notifyOwnerOfScores() {
            val fighterAScore = view.findViewById<TextView>(R.id.fighterAScoreLbl)
            val fighterAScoreVal = fighterAScore.text.toString().toIntOrNull()?: 10
            val fighterBScore = view.findViewById<TextView>(R.id.fighterBScoreLbl)
            val fighterBScoreVal = fighterBScore.text.toString().toIntOrNull()?: 10
            owner.updateScoreForRound(round, fighterAScoreVal, fighterBScoreVal)
        }

        /**
         * Adds modifier to the label's value and enables up only below 10 and down only above 0.
         * For example, 9 with +1 becomes 10, which disables up and leaves down enabled. A modifier
         * of 0 only refreshes the button states.
         */
        private fun setFighterPtsScoreBtnStatus(scoreLbl : TextView, modifier : Int, up: ImageButton, down: ImageButton){
            var score = scoreLbl.text.toString().toIntOrNull() ?: 10
            score +=  modifier
            scoreLbl.text = String.format(Locale.getDefault(),"%d", score)
            up.isFocusable = score < 10
            up.isClickable = score < 10
            up.isEnabled = score < 10
            down.isFocusable = score > 0
            down.isClickable = score > 0
            down.isEnabled = score > 0
        }

        /**
         * The first total goes to fighter A and the last to fighter B; first() and last() throw on
         * an empty list.
         */
        private fun genericBind(totals: List<Int>) {
            val fighterAScoreTotals = view.findViewById<TextView>(R.id.fighterAScoreTotalLbl)
            fighterAScoreTotals.text = String.format(Locale.getDefault(), "%d", totals.first())
            val fighterBScoreTotals = view.findViewById<TextView>(R.id.fighterBScoreTotalLbl)
            fighterBScoreTotals.text = String.format(Locale.getDefault(), "%d", totals.last())
        }

        /**
         * Editable layout: the score panel is shown and the judges panel hidden, since the same
         * item layout serves both states.
         */
        fun bindRoundNotEntered(position : Int, names : List<String>, totals: List<Int>, roundModel : ScorecardPredictionModel) {
            //Generic
            genericBind(totals)
            //Custom
            round = position + 1
            val scoreView = view.findViewById<LinearLayout>(R.id.scoreView)
            scoreView.visibility = View.VISIBLE
            val judgesView = view.findViewById<LinearLayout>(R.id.judgesView)
            judgesView.visibility = View.GONE
            val enterBtn = view.findViewById<Button>(R.id.enterBtn)
            enterBtn.setOnClickListener{
                owner.lockinScoreForRound(round)
            }
            val whoWonLbl = view.findViewById<TextView>(R.id.whoWonRoundLbl)
            whoWonLbl.text = String.format(Locale.getDefault(), owner.getString(R.string.whowonround_format) , round)
            //Fighter Names
            val fighterANameLbl = view.findViewById<TextView>(R.id.scoreFighterANameLbl)
            fighterANameLbl.text = names.first()
            val fighterBNameLbl = view.findViewById<TextView>(R.id.scoreFighterBNameLbl)
            fighterBNameLbl.text = names.last()
            //Fighter Points
            val fighterAScoreLbl = view.findViewById<TextView>(R.id.fighterAScoreLbl)
            // Seeds the points from the stub prediction, with 10 when the prediction has no score.
            fighterAScoreLbl.text =  String.format(Locale.getDefault(), "%d",roundModel.score?.first() ?: 10)
            val fighterBScoreLbl = view.findViewById<TextView>(R.id.fighterBScoreLbl)
            fighterBScoreLbl.text =  String.format(Locale.getDefault(), "%d",roundModel.score?.last() ?: 10)
            //Score Buttons
            view.findViewById<ImageButton>(R.id.fighterABtnUp).let{
                setFighterPtsScoreBtnStatus(view.findViewById(R.id.fighterAScoreLbl), 0, it, view.findViewById(R.id.fighterABtnDown))
            }
            view.findViewById<ImageButton>(R.id.fighterBBtnUp).let{
                setFighterPtsScoreBtnStatus(view.findViewById(R.id.fighterBScoreLbl), 0, it, view.findViewById(R.id.fighterBBtnDown))
            }
            // The step comes from the clicked button's tag parsed as an integer; a missing or
            // non-numeric tag gives 0, so the value stays the same but the fragment is still
            // notified.
            view.findViewById<ImageButton>(R.id.fighterABtnUp).setOnClickListener {
                setFighterPtsScoreBtnStatus(view.findViewById(R.id.fighterAScoreLbl), (it.tag as? String)?.toIntOrNull() ?: 0, view.findViewById(R.id.fighterABtnUp), view.findViewById(R.id.fighterABtnDown))
                notifyOwnerOfScores()
            }
            view.findViewById<ImageButton>(R.id.fighterABtnDown).setOnClickListener {
                setFighterPtsScoreBtnStatus(view.findViewById(R.id.fighterAScoreLbl), (it.tag as? String)?.toIntOrNull() ?: 0, view.findViewById(R.id.fighterABtnUp), view.findViewById(R.id.fighterABtnDown))
                notifyOwnerOfScores()
            }
            view.findViewById<ImageButton>(R.id.fighterBBtnUp).setOnClickListener {
                setFighterPtsScoreBtnStatus(view.findViewById(R.id.fighterBScoreLbl), (it.tag as? String)?.toIntOrNull() ?: 0,  view.findViewById(R.id.fighterBBtnUp), view.findViewById(R.id.fighterBBtnDown))
                notifyOwnerOfScores()
            }
            view.findViewById<ImageButton>(R.id.fighterBBtnDown).setOnClickListener {
                setFighterPtsScoreBtnStatus(view.findViewById(R.id.fighterBScoreLbl), (it.tag as? String)?.toIntOrNull() ?: 0, view.findViewById(R.id.fighterBBtnUp), view.findViewById(R.id.fighterBBtnDown))
                notifyOwnerOfScores()
            }
        }

        /**
         * Read-only layout for a submitted round; the score panel is hidden and the judges panel
         * and edit button take its place.
         */
        fun bindRoundEntered(position : Int, totals: List<Int>, roundModel : ScorecardPredictionModel, roundSubmission : Round?, judges: List<Judge>, showRotateTip: Boolean) {
            //Generic
            genericBind(totals)
            //Custom
            round = position + 1
            val scoreView = view.findViewById<LinearLayout>(R.id.scoreView)
            scoreView.visibility = View.GONE
            val judgesView = view.findViewById<LinearLayout>(R.id.judgesView)
            judgesView.visibility = View.VISIBLE
            view.findViewById<Button>(R.id.editScoreBtn).setOnClickListener {
                owner.editScoreForRound(round)
            }
            //Fans View
            view.findViewById<FansView>(R.id.scoreCardfansView).let {
                // With no round data, both fan percentages default to 0.
                it.setPercentages(
                    roundSubmission?.fansView?.first() ?: 0,
                    roundSubmission?.fansView?.last() ?: 0,
                    true,
                    false
                )
            }
            val yourRdsLbl = view.findViewById<TextView>(R.id.yourRoundsScoreLbl)
            yourRdsLbl.text = String.format(Locale.getDefault(), owner.getString(R.string.yourroundscore_format) , round)
            //Your Score Text
            view.findViewById<TextView>(R.id.yourScoreLbl).text = String.format(Locale.getDefault(), "%d - %d", roundModel.score?.first(), roundModel.score?.last())
            val fighterAScoreLbl = view.findViewById<TextView>(R.id.fighterAScoreLbl)
            // The hidden score labels are still refreshed so they hold this round's values rather
            // than those of a recycled row.
            fighterAScoreLbl.text =  String.format(Locale.getDefault(), "%d",roundModel.score?.first() ?: 10)
            val fighterBScoreLbl = view.findViewById<TextView>(R.id.fighterBScoreLbl)
            fighterBScoreLbl.text =  String.format(Locale.getDefault(), "%d",roundModel.score?.last() ?: 10)
            // The prompt must be hidden explicitly when not wanted, because a recycled holder may
            // still show it from the round bound before.
            if(showRotateTip) showRotatePrompt()
            else hideRotatePrompt()
        }

        /**
         * While the prompt is visible the edit button is made invisible. Tapping the prompt hides
         * it, or it hides itself after 5000 ms.
         */
        private fun showRotatePrompt(){
            view.findViewById<Button>(R.id.editScoreBtn).visibility = View.INVISIBLE
            view.findViewById<LinearLayout>(R.id.shareScorecardPrompt).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(R.id.shareScorecardPrompt).setOnClickListener {
                hideRotatePrompt()
            }
            // The Handler uses the looper of the binding thread. The posted hide is not removed on
            // rebind, so it acts on whatever round the holder shows when it fires.
            Handler().postDelayed({ hideRotatePrompt() }, 5000)
        }

        private fun hideRotatePrompt(){
            view.findViewById<LinearLayout>(R.id.shareScorecardPrompt).visibility = View.INVISIBLE
            view.findViewById<Button>(R.id.editScoreBtn).visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoringHolder {
        // Passes false to attach because RecyclerView adds the row itself.
        val v = parent.inflate(R.layout.item_scorecard, false)
        return ScoringHolder(v, fragment)
    }

    override fun getItemCount(): Int {
        // One row per scheduled round; a null count gives an empty list.
        return fightData.roundsScheduled ?: 0
    }

    override fun onBindViewHolder(holder: ScoringHolder, position: Int) {
        // Positions are 0-based, while round numbers in the models are 1-based.
        val userRound = getRoundSubmission(position + 1)
        if(userRound != null){
            holder.bindRoundEntered(
                position,
                getTotalSubmittedScores(),
                userRound,
                findEnteredDataForRound(position + 1),
                fightData.judges,
                shouldShowRotateTip(position + 1)
            )
        } else {
            holder.bindRoundNotEntered(position, getFighterNames(), getTotalSubmittedScores(), stubScores[position])
        }
    }

    // The rotate tip is shown once, on round 6
    private fun shouldShowRotateTip(round : Int): Boolean {
        // Returns true for exactly one bind per adapter instance.
        return if(round == kRotateTipRound && !rotateTipShown){
            rotateTipShown = true
            true
        } else false
    }

    /**
     * Linear scan returning the first submitted score whose round matches; a null scores list or
     * no match gives null.
     */
    private fun getRoundSubmission(round: Int) : ScorecardPredictionModel? {
        val scores = submittedScores.scores?: arrayListOf()
        for(s in scores){
            if(s.round != null && s.round == round) return s
        }
        return null
    }

    /**
     * Last names are upper-cased in the default locale, and a missing name becomes an empty
     * string; fighter 1 comes first, matching fighter A.
     */
    private fun getFighterNames(): List<String> {
        return arrayListOf(
            String.format(Locale.getDefault(), "%s",
            fightData.fighter1.lastname?.uppercase(Locale.getDefault()) ?: ""),
            String.format(Locale.getDefault(), "%s",
                fightData.fighter2.lastname?.uppercase(Locale.getDefault()) ?: ""))
    }

    /**
     * Sums the first and last entries of every submitted score. For example, [10, 9] and [9, 10]
     * give [19, 19]. A submission without a score adds 0 to both.
     */
    private fun getTotalSubmittedScores(): List<Int> {
        val scores = submittedScores.scores?: arrayListOf()
        var fighterACount = 0
        var fighterBCount = 0
        for(sr in scores){
            fighterACount += sr.score?.first() ?: 0
            fighterBCount += sr.score?.last()?: 0
        }
        return arrayListOf(fighterACount, fighterBCount)
    }

    /**
     * Returns the first Round in the fight data whose number matches, or null when none does.
     */
    fun findEnteredDataForRound(round : Int) : Round? {
        for(r in fightData.rounds){
            if(r.round != null && r.round == round) return r
        }
        return null
    }
}
