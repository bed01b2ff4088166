/*
 * Fills a RecyclerView with one row per comparison stat for two fighters, each row showing a
 * localized label beside both fighters' formatted values. onBindViewHolder turns the row position
 * into a FighterStats constant. getLocalStringForStat supplies the label and
 * retrieveStatFromFighter formats each side's value. updateStats replaces both fighters and
 * redraws every row. Either fighter may be null, and its column then stays blank.
 */
package com.selvabex.checkdpredictor.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selvabex.checkdconfig.inflate
import com.selvabex.checkdpredictor.R
import com.selvabex.checkdpredictor.data.Fighter

import java.util.Locale

class PredStatsAdapter(private var fighterA: Fighter?, private var fighterB: Fighter?, private val context: Context) : RecyclerView.Adapter<PredStatsAdapter.StatsHolder>() {

    /**
     * Both fighters are swapped together and every row is rebound, since each row shows values
     * from both sides.
     */
    fun updateStats(fighterA: Fighter?, fighterB: Fighter?)
    {
        this.fighterA = fighterA
        this.fighterB = fighterB
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): StatsHolder {
        val inflatedView = parent.inflate(R.layout.pred_item_stats, false)
        return StatsHolder(inflatedView)

    }

    /**
     * Each raw value equals the constant's ordinal, and getItemCount uses EMaxFighterStats.raw as
     * the row count. So only the seven constants before it become rows, and ERank, placed after
     * it, is not bound by this adapter. A new visible stat must go before EMaxFighterStats, with
     * the following raw numbers shifted up.
     */
    enum class FighterStats(val raw: Int)
    {
        EAge(0),
        EFights(1),
        EWon(2),
        ETKO(3),
        ERounds(4),
        EHeight(5),
        EReach(6),
        EMaxFighterStats(7),
        ERank(8)
    }

    // Only the stats ordered before EMaxFighterStats are shown as rows
    override fun getItemCount(): Int {
        return FighterStats.EMaxFighterStats.raw
    }

    override fun onBindViewHolder(holder: StatsHolder, position: Int) {
        // values() is indexed directly by position, which relies on raw matching the ordinal; for
        // example, position 3 gives ETKO.
        val stat = PredStatsAdapter.FighterStats.values()[position]
        // The last flag is true only for position 6 (EReach), so the bottom row hides its divider.
        holder.bindStat(getLocalStringForStat(stat), retrieveStatFromFighter(fighterA, stat), retrieveStatFromFighter(fighterB, stat), position == FighterStats.EMaxFighterStats.raw - 1)
    }

    /**
     * The else branch covers EMaxFighterStats, which gets an empty label.
     */
    private fun getLocalStringForStat(stat : PredStatsAdapter.FighterStats) : String
    {
        var lblstr = ""
            when (stat)
            {
                FighterStats.EAge -> lblstr = context.getString(R.string.pred_age)
                FighterStats.EFights -> lblstr = context.getString(R.string.pred_fights)
                FighterStats.EWon -> lblstr = context.getString(R.string.pred_won)
                FighterStats.ETKO -> lblstr = context.getString(R.string.pred_bytko)
                FighterStats.ERounds -> lblstr = context.getString(R.string.pred_rounds)
                FighterStats.EHeight -> lblstr = context.getString(R.string.pred_height)
                FighterStats.EReach -> lblstr = context.getString(R.string.pred_reach)
                FighterStats.ERank -> lblstr = context.getString(R.string.pred_rank)
                else -> lblstr = ""
            }
        return lblstr
    }

    /**
     * Returns an empty string for a null fighter. If the stat's field is set, it returns the
     * formatted value. If the field is null, control falls out of the when to the "-" at the end.
     * Age, height and reach also show "-" for zero or negative values, while fights, won and
     * rounds print zero as "0".
     */
    private fun retrieveStatFromFighter(fighter: Fighter?, stat : PredStatsAdapter.FighterStats) : String
    {
        var lblstr = ""
        if (fighter == null)
        {
            lblstr = ""
            return lblstr
        }

        when (stat)
        {
            PredStatsAdapter.FighterStats.EAge ->
            {
                if (fighter.age != null) {
                    val num = fighter.age

                    if (num > 0) {
                        lblstr = String.format(Locale.getDefault(), "%d", num)
                    } else {
                        lblstr = "-"
                    }
                    return lblstr
                }
            }

            PredStatsAdapter.FighterStats.EFights ->
            {
                if (fighter.fights != null) {
                    val num = fighter.fights

                    lblstr = String.format(Locale.getDefault(), "%d", num)
                    return lblstr
                }
            }

            PredStatsAdapter.FighterStats.EWon ->
            {
                if (fighter.won != null) {
                    val num = fighter.won

                    lblstr = String.format(Locale.getDefault(), "%d", num)
                    return lblstr
                }
            }

            PredStatsAdapter.FighterStats.ETKO ->
            {
                if (fighter.won_by_ko != null) {
                    val num = fighter.won_by_ko

                    // The doubled percent sign prints a literal "%", so a won_by_ko of 60 shows as
                    // "60%".
                    lblstr = String.format(Locale.getDefault(), "%d%%", num)
                    return lblstr
                }
            }

            PredStatsAdapter.FighterStats.ERounds ->
            {
                if (fighter.rounds != null) {
                    val num = fighter.rounds

                    lblstr = String.format(Locale.getDefault(), "%d", num)
                    return lblstr
                }
            }

            PredStatsAdapter.FighterStats.EHeight ->
            {
                if (fighter.height != null) {
                    val num = fighter.height

                    if (num > 0) {
                        // The pattern comes from a string resource and is formatted with the
                        // device's default locale.
                        lblstr = String.format(Locale.getDefault(), context.getString(R.string.pred_height_format), num)
                    } else {
                        lblstr = "-"
                    }
                    return lblstr
                }
            }

            PredStatsAdapter.FighterStats.EReach ->
            {
                if (fighter.reach != null) {
                    val num = fighter.reach

                    if (num > 0) {
                        lblstr = String.format(Locale.getDefault(), context.getString(R.string.pred_reach_format), num)
                    } else {
                        lblstr = "-"
                    }
                    return lblstr
                }
            }

            PredStatsAdapter.FighterStats.ERank ->
            {
                // This branch reads no field from the fighter and fills the rank pattern with 0.
                lblstr = String.format(Locale.getDefault(), context.getString(R.string.pred_rank_format), 0)

                return lblstr
            }

            else -> return lblstr
        }
        // The fighter has no value for this stat
        lblstr = "-"
        return lblstr
    }

    class StatsHolder(private val view: View) : RecyclerView.ViewHolder(view)
    {
        /**
         * INVISIBLE hides the divider but keeps its space in the row, so the last row keeps the
         * same height as the others. Each view is looked up again on every bind.
         */
        fun bindStat(stat: String, fighterAValue : String, fighterBValue: String, last: Boolean)
        {
            val div = view.findViewById<ImageView>(R.id.statDiv)
            div.visibility = if (last) View.INVISIBLE else View.VISIBLE
            view.findViewById<TextView>(R.id.statValue).text = stat
            view.findViewById<TextView>(R.id.fighterAValue).text = fighterAValue
            view.findViewById<TextView>(R.id.fighterBValue).text = fighterBValue
        }
    }
}
