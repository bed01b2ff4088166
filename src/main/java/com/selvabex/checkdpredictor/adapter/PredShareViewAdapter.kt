/*
 * Shows two parallel lists of text, one row per entry in predictionStrings, paired with the
 * fighter text at the same index. fighterStrings must be at least as long as predictionStrings, or
 * binding a later row throws IndexOutOfBoundsException.
 */
package com.selvabex.checkdpredictor.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.inflate
import com.selvabex.checkdpredictor.R

class PredShareViewAdapter(private var predictionStrings: ArrayList<CharSequence>, private var fighterStrings: ArrayList<CharSequence>, ): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return predictionStrings.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = parent.inflate(R.layout.pred_shareview_cell, false)
        return ShareViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemPrediction = predictionStrings[position]
        val itemFighters = fighterStrings[position]
        // Only ShareViewHolder is created, so this cast holds.
        val holderShareView = holder as ShareViewHolder
        holderShareView.bindData(itemPrediction, itemFighters)
    }

    class ShareViewHolder(v: View): RecyclerView.ViewHolder(v) {
        private var predictionTextView: TextView = v.findViewById(R.id.predictionTextView)
        private var fightersTextView: TextView = v.findViewById(R.id.fightersTextView)

        /**
         * Both texts are replaced on every bind, so a recycled row shows no leftover text.
         */
        fun bindData(prediction: CharSequence, fighters: CharSequence) {
            predictionTextView.text = prediction
            fightersTextView.text = fighters
        }
    }
}
