/*
 * Shows one fight to predict as a card: both fighters' names, photos and recent form, with a stats
 * list beneath. The init block inflates pred_cardview into the card and wires a vertical
 * PredStatsAdapter that starts without fighters. setCardData later fills every view from a
 * Predictor and passes both fighters to the adapter, and it can be called again because the form
 * rows are cleared before each redraw.
 */
package com.selvabex.checkdpredictor.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvabex.checkdconfig.dp
import com.selvabex.checkdpredictor.PredictionMgr
import com.selvabex.checkdpredictor.R
import com.selvabex.checkdpredictor.adapter.PredStatsAdapter
import com.selvabex.checkdpredictor.data.Predictor
import com.squareup.picasso.Picasso

class PredFightCard(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private var root: View
    private var fighterAImg: ImageView
    private var fighterBImg: ImageView

    private var fighterANameLbl: TextView
    private var fighterBNameLbl: TextView

    private var fighterARecord: LinearLayout
    private var fighterBRecord: LinearLayout

    private var fighterASelect: ImageView
    private var fighterBSelect: ImageView

    private var listView: RecyclerView

    private var statsLayoutManager: LinearLayoutManager
    private var statsAdapter: PredStatsAdapter

    var model: Predictor? = null

    init {
        // Passing this as the parent attaches the inflated layout to the card, so root is the card
        // itself and the lookups below search its children.
        root = LayoutInflater.from(context).inflate(R.layout.pred_cardview, this)

        fighterAImg = root.findViewById(R.id.fighterAImg)
        fighterBImg = root.findViewById(R.id.fighterBImg)

        fighterANameLbl = root.findViewById(R.id.fighterAName)
        fighterBNameLbl = root.findViewById(R.id.fighterBName)

        fighterARecord = root.findViewById(R.id.fighterARecord)
        fighterBRecord = root.findViewById(R.id.fighterBRecord)

        fighterASelect = root.findViewById(R.id.fighterASelect)
        fighterBSelect = root.findViewById(R.id.fighterBSelect)

        listView = root.findViewById(R.id.fightStatsList)
        statsLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        listView.layoutManager = statsLayoutManager
        // The adapter is built with null for its first two arguments; setCardData supplies the
        // fighters later through updateStats.
        statsAdapter = PredStatsAdapter(null, null, context)
        listView.adapter = statsAdapter
        // Suppressing layout drops scroll calls and touch events, so the stats list does not
        // scroll inside the card; this class never calls suppressLayout(false).
        listView.suppressLayout(true)
    }

    /**
     * Rebuilds the row with one icon per known record character. Example: "WWL" gives two win icons,
     * then a loss icon, each with a 5.dp margin on both sides.
     */
    private fun drawForm(form: String, stack: LinearLayout) {
        // Clearing first lets the same row be redrawn when setCardData runs again with another
        // model.
        stack.removeAllViews()
        // Only W, D and L draw an icon. Form.from gives null for any other character, which is
        // skipped.
        for (char in form) {
            // run makes the found Form the receiver, so this inside the block is that Form, while
            // context still resolves to the card's.
            Form.from(char.toString())?.run {
                val img = ImageView(context)
                img.setImageResource(Form.getAsset(this))

                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(5.dp, 0, 5.dp, 0)
                img.layoutParams = params

                stack.addView(img)
            }
        }
    }

    /**
     * Stores the model, then fills names, photos, form rows and stats. A null fighter shows "? ?"
     * as its name, formats -1 into the image URI and gets an empty form row.
     */
    fun setCardData(model: Predictor) {
        this.model = model

        fighterANameLbl.text = buildString {
            append(model.fighter1?.firstname ?: "?")
            append(' ')
            append(model.fighter1?.lastname ?: "?")
        }
        fighterBNameLbl.text = buildString {
            append(model.fighter2?.firstname ?: "?")
            append(' ')
            append(model.fighter2?.lastname ?: "?")
        }

        // String.format puts the fighter id into the kFighterImagesUri pattern, so id 12 fills the
        // pattern with 12. The placeholder shows while Picasso loads.
        Picasso.get().load(String.format(PredictionMgr.kFighterImagesUri, model.fighter1?.id ?: -1))
            .placeholder(R.drawable.profile_nav)
            .into(fighterAImg)
        Picasso.get().load(String.format(PredictionMgr.kFighterImagesUri, model.fighter2?.id ?: -1))
            .placeholder(R.drawable.profile_nav)
            .into(fighterBImg)

        // A null record draws as an empty one, so that row drops the icons it already holds.
        drawForm(model.fighter1?.record ?: "", fighterARecord)
        drawForm(model.fighter2?.record ?: "", fighterBRecord)

        // Both fighters go to the adapter as they are, nulls included.
        statsAdapter.updateStats(model.fighter1, model.fighter2)
    }

    /**
     * raw holds the one-letter code that from matches against each record character.
     */
    enum class Form(val raw: String) {
        EWin("W"),
        EDraw("D"),
        ELoss("L");

        companion object {
            // Maps a single record character to its form, or null for an unknown one
            fun from(findValue: String): Form? = values().firstOrNull { it.raw == findValue }

            /**
             * Any form other than EWin and EDraw falls to the loss icon, and with three entries
             * that is only ELoss.
             */
            fun getAsset(form: Form) = when (form) {
                EWin -> R.drawable.pred_form_won
                EDraw -> R.drawable.pred_form_draw
                else -> R.drawable.pred_form_loss
            }
        }
    }

}
