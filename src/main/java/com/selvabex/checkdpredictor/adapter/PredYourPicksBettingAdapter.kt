/*
 * Lists bets, showing each one's title and odds, and passes a tapped bet to an optional delegate.
 * Each holder stores the bound BetObject in its row view's tag and reads it back in onClick. A
 * recycled row therefore always reports the bet it was last bound to. The bookmaker logo is hidden
 * on every row.
 */
package com.selvabex.checkdpredictor.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selvabex.checkdconfig.inflate
import com.selvabex.checkdpredictor.R
import com.selvabex.checkdpredictor.activity.SubmittedActivity

class PredYourPicksBettingAdapter(private val bets : ArrayList<SubmittedActivity.BetObject> = ArrayList(), private val del : BetHolder.BetHolderDelegate?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return bets.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflatedView = parent.inflate(R.layout.pred_bet_item, false)
        return BetHolder(inflatedView, del)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val fight = bets[position]
        (holder as BetHolder).bindBet(fight!!)
    }

    /**
     * The three child views are looked up once, when the holder is created, and reused for every
     * bet bound to it.
     */
    class BetHolder(private val view: View, private val del : BetHolderDelegate?) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val titleLbl = view.findViewById<TextView>(R.id.betTitle)
        private val oddsLbl = view.findViewById<TextView>(R.id.oddLbl)
        private val bookieLogo = view.findViewById<ImageView>(R.id.bookieLogo)

        interface BetHolderDelegate {
            fun betSelected(bet: SubmittedActivity.BetObject)
        }

        fun bindBet(bet: SubmittedActivity.BetObject) {
            // Keeping the bet in the tag lets onClick recover it without looking up the adapter
            // position.
            view.tag = bet
            view.setOnClickListener(this)
            titleLbl.text = bet.title
            oddsLbl.text = bet.odds
            bookieLogo.visibility = View.GONE
        }

        override fun onClick(v: View) {
            // With a null delegate, the safe call makes a tap do nothing.
            this.del?.betSelected(v.tag as SubmittedActivity.BetObject)
        }
    }
}
