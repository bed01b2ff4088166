/*
 * Shows a user's prediction picks as rows with the picked winner, the opponent or the picked
 * method, and two buttons (KO and decision) whose images and enabled state depend on whether the
 * bout is finished and whether the list can be edited. The adapter only inflates rows and hands
 * each pick, the context and the edit flag to its holder. bindPick then sets the labels, then the
 * button state, and in read-only mode also the winner image panel. The holder keeps a reference to
 * the bound pick, so a button tap writes the chosen method straight into that object in the
 * adapter's list.
 */
package com.selvabex.checkdpredictor.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.inflate
import com.selvabex.checkdpredictor.PredictionMgr
import com.selvabex.checkdpredictor.R
import com.selvabex.checkdpredictor.activity.PredictorActivity
import com.squareup.picasso.Picasso
import java.util.Locale

/**
 * canEdit is fixed for the adapter's lifetime and applies to every row alike.
 */
class PredPicksAdapter(
        private var yourPicks: ArrayList<PredictorActivity.Companion.YourPicksObj>,
        private val context: Context,
        private val canEdit: Boolean): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return yourPicks.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = parent.inflate(R.layout.pred_yourpick_item, false)
        return YourPickHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = yourPicks[position]
        // onCreateViewHolder only creates YourPickHolder, so this cast holds; any other holder
        // type would throw ClassCastException.
        val holderYourPicks = holder as YourPickHolder
        holderYourPicks.bindPick(item, context, canEdit)
    }

    class YourPickHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        private var fighterImgBg: RelativeLayout = view.findViewById(R.id.fighterImgBg)
        private var fighterImg: ImageView = view.findViewById(R.id.fighterImg)
        private var koBtn: ImageButton = view.findViewById(R.id.koBtn)

        /**
         * Property initializers and init blocks run top to bottom, so each listener is attached
         * only after its button has been looked up; moving the second init above decisionBtn's
         * declaration would use it before it is assigned.
         */
        init {
            koBtn.setOnClickListener(this)
        }

        private var decisionBtn: ImageButton = view.findViewById(R.id.decisionBtn)

        init {
            decisionBtn.setOnClickListener(this)
        }

        private var topLbl: TextView = view.findViewById(R.id.topLbl)
        private var bottomLbl: TextView = view.findViewById(R.id.bottomLbl)
        private var drawLbl: TextView = view.findViewById(R.id.drawLbl)

		/**
		 * Null until bindPick runs; onClick uses a safe call, so a tap before binding only changes
		 * button states.
		 */
		private var pick: PredictorActivity.Companion.YourPicksObj? = null
		
        /**
         * Set prediction text
         */
        private fun setPredictionText(data: PredictorActivity.Companion.YourPicksObj, canEdit: Boolean, context: Context) {
			// A winner of 0 means a draw pick; any other value is a fighter id. In read-only mode
			// the bottom label shows the method instead of the opponent: "ko" gives the
			// KO/TKO/submission text when PredictionMgr.isMMA is set, or the KO/TKO text
			// otherwise, "pd" gives the decision text, and anything else leaves it blank.
			val winnerId = data.winner
            //DRAW
            if (winnerId == 0) {
                topLbl.text = context.getString(R.string.pred_draw)
                bottomLbl.text = String.format(Locale.getDefault(), context.getString(R.string.pred_firstname_lastname_vs_firstname_lastname),
                        data.model.fighter1?.firstname,
                        data.model.fighter1?.lastname,
                        data.model.fighter2?.firstname,
                        data.model.fighter2?.lastname
                )
            //NORMAL
            } else {
                //Fighter
                val fighter = if (winnerId == data.model.fighter1?.id) {
					data.model.fighter1
				} else {
					data.model.fighter2
				}
				// Any winner id that does not equal fighter1's id selects fighter2, so an id
				// matching neither fighter still shows fighter2's name.
				topLbl.text = "${fighter?.firstname} ${fighter?.lastname}"
				
				//Other fighter
				if (canEdit) {
					val otherFighter = if (winnerId == data.model.fighter1?.id) {
						data.model.fighter2
					} else {
						data.model.fighter1
					}
					bottomLbl.text = String.format(Locale.getDefault(), context.getString(R.string.pred_vs_firstname_lastname,
						otherFighter?.firstname,
						otherFighter?.lastname
					))
				} else {
                	// Update for each method
					bottomLbl.text = when (PredictorActivity.Companion.YourPicksObj.YourPicksMethod.serverValue(data.method)) {
						"ko" -> context.getString(if (PredictionMgr.isMMA) R.string.pred_kotkosub else R.string.pred_kotko)
						"pd" -> context.getString(R.string.pred_decision)
						else -> ""
					}
                }
            }
        }


        /**
         * Returns a drawable id. A draw pick counts as correct when the actual result decodes to a
         * draw outcome; otherwise the check falls through to comparing actual_winner with winner.
         */
        private fun winnerCorrect(data: PredictorActivity.Companion.YourPicksObj): Int {
            if (data.winner == 0 &&
                    PredictionMgr.outcomeIsDraw(PredictionMgr.Decision.from(data.actual_result))) {
                return R.drawable.pred_correct_prediction
            }
            return if (data.actual_winner == data.winner) R.drawable.pred_correct_prediction else R.drawable.pred_incorrect_prediction
        }

        /**
         * Grades the picked method by its server string against the decoded actual result, using
         * PredictionMgr.outcomeCorrect.
         */
        private fun methodCorrect(data: PredictorActivity.Companion.YourPicksObj): Int {
            return if (PredictionMgr.outcomeCorrect(
                            PredictorActivity.Companion.YourPicksObj.YourPicksMethod.serverValue(data.method),
                            PredictionMgr.Decision.from(data.actual_result))
            ) R.drawable.pred_correct_prediction else R.drawable.pred_incorrect_prediction
        }

        /**
         * Depending on the status of the prediction, enable/disable the buttons and set the image of the buttons
         * @param data Prediction Object
         * @param canEdit If editing or read only
         */
        private fun updatePredictionStatus(data: PredictorActivity.Companion.YourPicksObj, canEdit: Boolean, context: Context) {
            //Completed prediction
            if (data.status == "finished") {
                //Disable both buttons
                koBtn.isEnabled = false
                // Only the exact status "finished" reaches this branch; any other status is
                // treated as pending. Here the two buttons become result icons: koBtn reports the
                // winner and decisionBtn reports the method.
                decisionBtn.isEnabled = false

                //Load the correct image for the winners
                Picasso.get().load(winnerCorrect(data)).into(this.koBtn)
                //Load the correct image for the method
                Picasso.get().load(methodCorrect(data)).into(this.decisionBtn)
                //Disable button if it was a draw
                if (data.winner == 0) {
                    // A draw pick has no method to grade. INVISIBLE keeps the button's space, so
                    // the row layout does not shift.
                    decisionBtn.visibility = View.INVISIBLE
                } else {
                    decisionBtn.visibility = View.VISIBLE
                }
            //Pending prediction
            } else {
                // onClick is reused to show the saved method as selected, and it writes into
                // this.pick, which bindPick has already set. When no method is saved, a throwaway
                // View matches neither button and has no tag, so both buttons end unselected and
                // the method is left unchanged.
                if (canEdit) {
                    when (data.method) {
                        PredictorActivity.Companion.YourPicksObj.YourPicksMethod.EKo -> onClick(koBtn)
                        PredictorActivity.Companion.YourPicksObj.YourPicksMethod.EDecision -> onClick(decisionBtn)
                        else -> onClick(View(context))
                    }
                    //Enable buttons if it's editing
                    decisionBtn.isEnabled = true
                    // This runs after the onClick call, so both buttons end up enabled whatever
                    // onClick set; only the selected state from onClick remains.
                    koBtn.isEnabled = true

                    //Remove button for draw
                    if (data.winner == 0) {
                        // In edit mode a draw pick hides both buttons.
                        koBtn.visibility = View.INVISIBLE
                    } else {
                        koBtn.visibility = View.VISIBLE
                    }
                    if (data.winner == 0) {
                        decisionBtn.visibility = View.INVISIBLE
                    } else {
                        decisionBtn.visibility = View.VISIBLE
                    }

                } else {
                    //Disable buttons if it's read only
                    koBtn.isEnabled = false
                    decisionBtn.isEnabled = false
                    // A pending read-only pick shows the in-progress image on both buttons.
                    Picasso.get().load(R.drawable.pred_inprogress_prediction).into(this.koBtn)
                    Picasso.get().load(R.drawable.pred_inprogress_prediction).into(this.decisionBtn)

                    //Remove button for draw
                    koBtn.visibility = View.VISIBLE
                    // Unlike edit mode, koBtn stays visible for a draw pick; only decisionBtn is
                    // hidden.
                    if (data.winner == 0) {
                        decisionBtn.visibility = View.INVISIBLE
                    } else {
                        decisionBtn.visibility = View.VISIBLE
                    }
                }
            }
        }

        private fun loadFighterImg(pick: PredictorActivity.Companion.YourPicksObj) {
            // Fills the kFighterImagesUri format with the winner id. The placeholder shows while
            // the image loads. Callers reach this only when the winner matches one of the two
            // fighters.
            Picasso.get().load(String.format(PredictionMgr.kFighterImagesUri, pick.winner))
                    .placeholder(R.drawable.profile_nav)
                    .into(this.fighterImg)
        }

        fun bindPick(pick: PredictorActivity.Companion.YourPicksObj, context: Context, canEdit: Boolean) {
			// The pick must be stored before updatePredictionStatus, because that call can reach
			// onClick, which writes to this.pick; otherwise the method would land in the
			// previously bound pick.
			this.pick = pick
			
			setPredictionText(pick, canEdit, context)

			//Update UI with the data state
			updatePredictionStatus(pick, canEdit, context)

            //Load the correct image depending on whose the winner
            if (!canEdit) {
                fighterImgBg.visibility = View.VISIBLE
                val winnerId = pick.winner
                // For example, a winner equal to fighter2's id loads that fighter's image on the
                // fighter-B background. A draw, or an id matching neither fighter, shows the draw
                // label instead.
                if (winnerId == pick.model.fighter1?.id) {
                    loadFighterImg(pick)
                    fighterImgBg.background = ContextCompat.getDrawable(context, R.drawable.pred_fighterabg_white)
                    fighterImg.visibility = View.VISIBLE
                    drawLbl.visibility = View.INVISIBLE
                } else if (winnerId == pick.model.fighter2?.id) {
                    loadFighterImg(pick)
                    fighterImgBg.background = ContextCompat.getDrawable(context, R.drawable.pred_fighterbbg_white)
                    fighterImg.visibility = View.VISIBLE
                    drawLbl.visibility = View.INVISIBLE
                } else {
                    fighterImgBg.background = ContextCompat.getDrawable(context, R.drawable.pred_drawbg_white)
                    fighterImg.visibility = View.INVISIBLE
                    drawLbl.visibility = View.VISIBLE
                }
            } else {
                // GONE removes the panel from the layout in edit mode, unlike the INVISIBLE used
                // elsewhere.
                fighterImgBg.visibility = View.GONE
            }
        }

		/**
		 * The tapped button becomes selected and disabled, and the other becomes unselected and
		 * enabled, so a selected button cannot be tapped again. For example, tapping decisionBtn
		 * leaves decisionBtn with enabled false and selected true, and koBtn with enabled true and
		 * selected false. Only a String tag updates the pick's method, through initFromServer.
		 */
		override fun onClick(v: View) {
			decisionBtn.isEnabled = v != decisionBtn
			decisionBtn.isSelected = v == decisionBtn
			koBtn.isEnabled = v != koBtn
			koBtn.isSelected = v == koBtn
			val method = v.tag as? String
			if (method != null) {
				pick?.method = PredictorActivity.Companion.YourPicksObj.YourPicksMethod.initFromServer(method)
			}
		}
		
		interface YourPickHolderDelegate {
			fun methodChanged(pick: PredictorActivity.Companion.YourPicksObj)
		}
    }
}
