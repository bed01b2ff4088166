/*
 * Shows one fight night's fights as a stack of swipeable cards and records one pick per fight.
 * getFights loads the event, then drawCards fills the holder with up to kStack cards. Each card
 * takes the front of fights and removes it, so fights holds only unshown fights while fightCount
 * keeps the total. cardSwiped records a pick, removes the card and either adds the next card or,
 * once every fight has a pick, opens YourPicksActivity and finishes.
 */
package com.selvabex.checkdpredictor.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import com.selvabex.checkdconfig.showSimpleAlert
import com.selvabex.checkdpredictor.PredictionMgr
import com.selvabex.checkdpredictor.R
import com.selvabex.checkdpredictor.data.PredDataMgr
import com.selvabex.checkdpredictor.data.Predictor
import com.selvabex.checkdpredictor.views.CardTouchListener
import com.selvabex.checkdpredictor.views.PredFightCard
import java.io.Serializable

class PredictorActivity : PredBaseActivity(), CardTouchListener.CardTouchListenerInterface {

    var fights = arrayListOf<Predictor>()
    private var fightCount: Int = 0
    private var yourPicks = arrayListOf<YourPicksObj>()

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_predictor)

        getFights()
    }


    // ------------------------------------------
    // DATA
    // ------------------------------------------

    private fun getFights() {
        fightnightId?.let { eventId ->
            PredDataMgr.getFights(eventId, this) { success, fightNight, httpResponse ->

                if (success && httpResponse != null && httpResponse == PredictionMgr.ResponseCodes.kSuccess) {
                    fights = fightNight?.predictors ?: arrayListOf()
                    fightCount = fights.size
                    drawCards()
                } else {
                    val message = fightNight?.message ?: getString(R.string.checkdconfig_somethingwentwrongpleasetryagain)
                    showSimpleAlert(getString(R.string.checkdconfig_error), message) {
                        drawCards()
                    }
                }
            }
        }
    }



    // ------------------------------------------
    // CARDS
    // ------------------------------------------

    fun drawCards() {
        findViewById<RelativeLayout>(R.id.cardHolder).removeAllViews()

        val loopCount = Math.min(kStack, fights.size)
        // loopCount is fixed before the loop. For example, with 5 fights it adds 3 cards and
        // leaves 2 in fights.
        while (findViewById<RelativeLayout>(R.id.cardHolder).childCount < loopCount) {
            addNewCard()
        }
    }

    private fun addNewCard() {
        if (fights.isEmpty()) return

        // Screen size info
        val metrics = resources.displayMetrics
        val density = metrics.density
        val widthPx = metrics.widthPixels.toFloat()
        val widthDp = widthPx / density

        // Create card view
        val card = PredFightCard(this, null)
        card.setCardData(fights.first())
        card.setOnTouchListener(CardTouchListener(widthDp, this))

        // Index childCount-1 puts the new card just under the current top child. For the first
        // card this index is -1, which appends the card.
        findViewById<RelativeLayout>(R.id.cardHolder).addView(card, findViewById<RelativeLayout>(R.id.cardHolder).childCount-1)

        // Remove card obj from array
        fights.removeAt(0)
    }



    // ------------------------------------------
    // INTERFACE
    // ------------------------------------------

    override fun cardSwiped(card: PredFightCard, swipe: CardTouchListener.SwipeResult) {
        val model = card.model

        model?.let {
            // A draw is stored as EDecision with winner 0. A fighter swipe stores ENone with that
            // fighter's id, or -1 when the fighter or its id is null.
            if (swipe == CardTouchListener.SwipeResult.EDraw) {
                yourPicks.add(YourPicksObj(model, YourPicksObj.YourPicksMethod.EDecision, 0))
            } else {
                val fighter = if (swipe == CardTouchListener.SwipeResult.EFighterA) model.fighter1 else model.fighter2

                val fighterId = fighter?.id
                yourPicks.add(YourPicksObj(model, YourPicksObj.YourPicksMethod.ENone, fighterId ?: -1))
            }
            findViewById<RelativeLayout>(R.id.cardHolder).removeView(card)
        }

        // The count is compared with fightCount because fights has already shrunk. A null model
        // adds no pick.
        if (yourPicks.size == fightCount) {
            // END
            val intent = Intent(this, YourPicksActivity::class.java)
            // The cast selects the Serializable overload of putExtra, so the nullable Int can be
            // passed.
            intent.putExtra("fightnightid", fightnightId as Serializable?)
            intent.putExtra("fightnightpicks", yourPicks)

            startActivity(intent)
            finish()
        } else {
            // NEW CARD
            addNewCard()
        }
    }


    // ------------------------------------------
    // CLASS
    // ------------------------------------------

    companion object {
        private const val kStack = 3

        /**
         * Holds one pick: the fight, the method and the winner id. This activity leaves the status
         * and actual_* fields at their empty or -1 defaults.
         */
        class YourPicksObj(val model: Predictor, var method: YourPicksMethod = YourPicksMethod.ENone, var winner: Int = -1 , var status: String = "" , var actual_winner: Int = -1, var actual_result: String = "", var actual_rounds: Int = -1) : Serializable {
            enum class YourPicksMethod(val raw: Int) : Serializable {
                ENone(0),
                EKo(1),
                EDecision(2);

                companion object {
                    /**
                     * Kotlin's first throws NoSuchElementException when no constant has that raw
                     * value.
                     */
                    fun from(findValue: Int): YourPicksMethod = YourPicksMethod.values().first { it.raw == findValue }

                    /**
                     * ENone maps to an empty string. initFromServer reverses this mapping, and any
                     * unknown string gives ENone.
                     */
                    fun serverValue(method: YourPicksMethod) : String {
                        return when (method){
                            EKo -> {
                                "ko"
                            }
                            EDecision -> {
                                "pd"
                            }
                            else -> ""
                        }
                    }

                    fun stringValue(method: YourPicksMethod) : String {
                        return when (method){
                            EKo -> {
                                // The label follows the PredictionMgr.isMMA flag and adds SUB only
                                // for MMA.
                                if (PredictionMgr.isMMA) "KO/TKO/SUB" else "KO/TKO"
                            }
                            EDecision -> {
                                "Decision"
                            }
                            else -> ""
                        }
                    }

                    fun initFromServer(findValue: String) : YourPicksMethod {
                        return when (findValue){
                            "ko" -> {
                                EKo
                            }
                            "pd" -> {
                                EDecision
                            }
                            else -> ENone
                        }
                    }
                }
            }
        }

    }
}
