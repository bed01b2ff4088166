/*
 * Lists fight nights with date, venue, live and premium markers, an event picture and a TV channel
 * logo, and hands the chosen event to a FightNightDelegate. Assigning fightNights replaces the
 * whole list and redraws every row. The event travels as the enter button's tag: binding writes it
 * and the click handler reads it back. Only that button is clickable, not the whole row.
 */
package com.bratalix.boxinghub.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.inflate
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.config.Coverage
import com.bratalix.boxinghub.config.FightNightStatus
import com.bratalix.boxinghub.config.inSdf
import com.bratalix.boxinghub.data.FightnightModel
import com.bratalix.boxinghub.data.RequestManager
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class FightNightAdapter(private val del: FightNightDelegate): RecyclerView.Adapter<FightNightAdapter.FightNightHolder>(){

    /**
     * The setter calls notifyDataSetChanged, so any assignment redraws every row without computing
     * what changed.
     */
    var fightNights: List<FightnightModel> = mutableListOf()
    set(value) {
        field = value
        notifyDataSetChanged()
    }

    interface FightNightDelegate{
        fun fightNightSelected(fightNight: FightnightModel)
    }

    class FightNightHolder(private val v: View, private val del: FightNightDelegate): RecyclerView.ViewHolder(v), View.OnClickListener{
        override fun onClick(v: View) {
            // The listener sits on the enter button, so v is that button. The hard cast relies on
            // bindFightNight having stored the model in its tag and throws if the tag holds
            // anything else.
            del.fightNightSelected(v.tag as FightnightModel)
        }

        companion object {
            /**
             * One formatter is shared by all holders. "MMM dd" gives, for example, "Mar 05", which
             * binding upper-cases to "MAR 05" in an English locale.
             */
            val outSdf = SimpleDateFormat("MMM dd", Locale.getDefault())
        }

        init {
            // Each new holder sets the shared formatter to the device time zone, so dates read in
            // local time.
            outSdf.timeZone = TimeZone.getDefault()
            val enterBtn = v.findViewById<Button>(R.id.enterBtn)
            enterBtn.setOnClickListener(this)
        }
        fun bindFightNight(fightNight: FightnightModel) {
            val enterBtn = v.findViewById<Button>(R.id.enterBtn)
            enterBtn.tag = fightNight
            // inSdf from config parses the stored date string. SimpleDateFormat.parse throws
            // ParseException if the start of the string does not match its pattern.
            val date = inSdf.parse(fightNight.date)
            val fightNightDate = v.findViewById<TextView>(R.id.fightNightDate)
            fightNightDate.text = outSdf.format(date).uppercase(Locale.getDefault())

            val fightNightLocation = v.findViewById<TextView>(R.id.fightNightLocation)
            fightNightLocation.text = fightNight.venue

            val liveIndicator = v.findViewById<ImageView>(R.id.liveIndicator)
            // The marker shows only when status equals ELive's raw value. INVISIBLE keeps the
            // icon's space, so the layout does not shift between rows.
            liveIndicator.visibility = if (fightNight.status != null && fightNight.status == FightNightStatus.ELive.raw) View.VISIBLE else View.INVISIBLE

            val fzIndicator = v.findViewById<ImageView>(R.id.fzIndicator)
            // The premium marker follows the same rule, keyed on Coverage.EPremium.
            fzIndicator.visibility = if (fightNight.coverage == Coverage.EPremium.raw) View.VISIBLE else View.INVISIBLE

            if(fightNight.id != null){
                // The picture URL comes from formatting the id, as an Int, into
                // kFightnightImgagesUri. Locale.ENGLISH keeps the number from following the device
                // locale's formatting.
                Picasso.get().load(String.format(Locale.ENGLISH, RequestManager.kFightnightImgagesUri, fightNight.id.toInt())).into(v.findViewById<ImageView>(R.id.fightNightImg))
            }

            val tvChannel = fightNight.tvChannel
            val channelLogo = v.findViewById<ImageView>(R.id.fightNightChannelLogo)
            // With no channel, no logo request is made and the row's logo is cleared.
            if(!tvChannel.isNullOrEmpty()){
                // The logo URL comes from formatting the channel string into kChannelUri.
                Picasso.get().load(String.format(Locale.ENGLISH, RequestManager.kChannelUri, tvChannel)).into(channelLogo)
            } else {
                // Cancelling first stops a load begun for this recycled view's previous item from
                // landing after the logo is cleared.
                Picasso.get().cancelRequest(channelLogo)
                channelLogo.setImageDrawable(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FightNightHolder {
        val v = parent.inflate(R.layout.item_fightnight, false)
        return FightNightHolder(v,del)
    }

    override fun getItemCount(): Int = fightNights.size

    override fun onBindViewHolder(holder: FightNightHolder, position: Int) {
        holder.bindFightNight(fightNights[position])
    }
}
