/*
 * Displays a list of betting offers in a RecyclerView, one card per offer, and reports taps on an
 * offer's claim button to the delegate passed in. Replacing the offers list refreshes every row.
 * Each bind colours the card from the bookmaker's branding, loads a logo through Picasso using the
 * cleansed bookmaker name, and fills in the name, title and terms. The claim button carries the
 * bound offer in its tag, so the holder's one click listener can tell which offer was chosen
 * without keeping a field for it.
 */
package com.bratalix.boxinghub.adapters

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.inflate
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.data.Offer
import com.squareup.picasso.Picasso
import java.util.Locale

/**
 * The same del instance is handed to every holder created, so all claim clicks go to one receiver.
 */
class OffersAdapter(private val del: OffersDelegate) : RecyclerView.Adapter<OffersAdapter.OffersHolder>() {

    /**
     * Only assigning a new list notifies the adapter and redraws all rows; changing an existing
     * list in place does not.
     */
    var offers: List<Offer> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OffersHolder
            = OffersHolder(parent.inflate(R.layout.item_offer, false), del)

    override fun onBindViewHolder(holder: OffersHolder, position: Int) {
        holder.bindOffer(offers[position])
    }

    override fun getItemCount(): Int = offers.size

    class OffersHolder(v: View, private val del: OffersDelegate) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private val bgView = v.findViewById<ConstraintLayout>(R.id.bgView)
        private val bookieLogoImgView = v.findViewById<ImageView>(R.id.bookieLogoImgView)
        private val bookieNameTextView = v.findViewById<TextView>(R.id.bookieNameTextView)
        private val betTitleTextView = v.findViewById<TextView>(R.id.betTitleTextView)
        private val claimBtn = v.findViewById<Button>(R.id.claimBtn)
        private val termsTextView = v.findViewById<TextView>(R.id.termsTextView)

        fun bindOffer(offer: Offer) {
            // Branding colours are read as exactly three RGB components, e.g. [20, 40, 200] gives
            // an opaque blue; any other size, or a null anywhere in the chain, leaves the
            // background unchanged by this call.
            offer.bookmaker?.branding?.primary?.let {
                if (it.size == 3) {
                    bgView.background = ColorDrawable(Color.rgb(it[0], it[1], it[2]))
                }
            }

            // Logo file name is the cleansed bookmaker name, lower-cased with all whitespace removed
            val bookieName = offer.bookmaker?.nameCleansed
                ?.toLowerCase(Locale.ENGLISH)
                ?.trim()
                ?.replace("\\s".toRegex(),"")
            // A null bookmaker or cleansed name leaves bookieName null, and it is still formatted
            // into the image path.
            Picasso.get()
                .load(String.format("https://s3.eu-west-1.amazonaws.com/assets.example/bethub/bookies/%s/%s.png", "square_small", bookieName))
                .into(bookieLogoImgView)

            bookieNameTextView.text = offer.bookmaker?.name

            betTitleTextView.text = offer.meta?.title

            // The tag is reset on every bind, so a recycled holder reports the offer it shows now
            // and not an earlier one.
            claimBtn.tag = offer
            claimBtn.setOnClickListener(this)

            termsTextView.text = offer.meta?.termsAndConditions

            // Text colour uses the same three-component rule as the background and is applied to
            // all three text views together.
            offer.bookmaker?.branding?.text?.let {
                if (it.size == 3) {
                    val color = Color.rgb(it[0], it[1], it[2])
                    bookieNameTextView.setTextColor(color)
                    betTitleTextView.setTextColor(color)
                    termsTextView.setTextColor(color)
                }
            }
        }

        override fun onClick(v: View) {
            // The cast relies on the tag set in bindOffer, which is the only place this listener
            // is attached.
            del.offerSelected(v.tag as Offer)
        }

    }

    interface OffersDelegate {
        fun offerSelected(offer: Offer)
    }
}
