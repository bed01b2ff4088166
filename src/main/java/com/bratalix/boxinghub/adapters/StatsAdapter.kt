/*
 * Builds a fixed comparison table for two fighters, where each row position maps to a FighterStats
 * entry. The row's label comes from the fragment's string resources, and its two values are
 * formatted from fighterA and fighterB. Setting either fighter refreshes every row, and a missing
 * fighter gives empty value cells instead of hiding the row. Numbers are formatted with the device
 * locale, a zero or missing age, height or reach shows a dash, and the last row hides its divider.
 */
package com.bratalix.boxinghub.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.inflate
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.data.Fighter
import com.bratalix.boxinghub.fragments.ScoringFragment
import java.util.Locale

/**
 * Shows two fighters side by side, one row per stat. fragment supplies the localized labels and formats.
 */
class StatsAdapter(private val fragment: ScoringFragment) : RecyclerView.Adapter<StatsAdapter.StatsHolder>() {

    /**
     * Either fighter can be set on its own; rows redraw at once, with blank cells on the side that
     * is still null.
     */
    var fighterA: Fighter? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var fighterB: Fighter? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Each raw value equals the entry's position in the enum, and onBindViewHolder depends on this
     * by indexing values() with the row position. EMaxFighterStats marks the row count, so the
     * entries from it onward, ERank included, lie past the last row.
     */
    enum class FighterStats(val raw: Int) {
        EAge(0),
        EFights(1),
        EWon(2),
        ETKO(3),
        ERounds(4),
        EHeight(5),
        EReach(6),
        EMaxFighterStats(7),
        ERank(8),
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatsHolder {
        return StatsHolder(parent.inflate(R.layout.item_stats, false))
    }

    /**
     * Seven rows, positions 0 to 6, covering EAge through EReach.
     */
    override fun getItemCount(): Int = FighterStats.EMaxFighterStats.raw

    override fun onBindViewHolder(holder: StatsHolder, position: Int) {
        // Position 3, for example, gives ETKO, which shows its label and each fighter's wonByKo
        // followed by a percent sign.
        val stat = FighterStats.values()[position]
        // The last flag is true only for position 6, and that hides the divider under the final
        // row.
        holder.bindStat(getLocalStringForStat(stat),
                retrieveStatFromFighter(fighterA, stat),
                retrieveStatFromFighter(fighterB, stat),
                position == (FighterStats.EMaxFighterStats.raw - 1))
    }

    /**
     * The else branch handles EMaxFighterStats, which has no label.
     */
    private fun getLocalStringForStat(stat: FighterStats): String {
        return when (stat) {
            FighterStats.EAge -> fragment.getString(R.string.age)
            FighterStats.EFights -> fragment.getString(R.string.fights)
            FighterStats.EWon -> fragment.getString(R.string.won)
            FighterStats.ETKO -> fragment.getString(R.string.bytko)
            FighterStats.ERounds -> fragment.getString(R.string.rounds)
            FighterStats.EHeight -> fragment.getString(R.string.height)
            FighterStats.EReach -> fragment.getString(R.string.reach)
            FighterStats.ERank -> fragment.getString(R.string.rank)
            else -> ""
        }
    }

    /**
     * A null fighter yields an empty string for every stat, so a half-filled comparison still
     * binds without error.
     */
    private fun retrieveStatFromFighter(fighter: Fighter?, stat: FighterStats): String {
        if (fighter != null) {
            return when (stat) {
                FighterStats.EAge -> {
                    // Age is printed only when it is positive; null and 0 both become a dash.
                    if (fighter.age ?: 0 > 0) {
                        String.format(Locale.getDefault(), "%d", fighter.age ?: 0)
                    } else {
                        "-"
                    }
                }
                FighterStats.EFights -> {
                    // Fights is the sum of wins, draws and losses, with nulls counted as 0; e.g.
                    // 20 won, 1 drawn and 2 lost gives 23.
                    String.format(Locale.getDefault(), "%d", ((fighter.won ?: 0) + (fighter.drawn ?: 0) + (fighter.lost ?: 0)))
                }
                FighterStats.EWon -> {
                    String.format(Locale.getDefault(), "%d", (fighter.won ?: 0))
                }
                FighterStats.ETKO -> {
                    String.format(Locale.getDefault(), "%d%%", (fighter.wonByKo ?: 0))
                }
                FighterStats.ERounds -> {
                    String.format(Locale.getDefault(), "%d", (fighter.rounds ?: 0))
                }
                FighterStats.ERank -> {
                    String.format(Locale.getDefault(), fragment.getString(R.string.rank_format), 0)
                }
                FighterStats.EHeight -> {
                    // Height and reach go through format strings from resources, which set the
                    // units and wording; null or non-positive values show a dash instead.
                    if ((fighter.height ?: 0) > 0) {
                        String.format(Locale.getDefault(), fragment.getString(R.string.height_format), (fighter.height ?: 0))
                    } else {
                        "-"
                    }
                }
                FighterStats.EReach -> {
                    if ((fighter.reach ?: 0) > 0) {
                        String.format(Locale.getDefault(), fragment.getString(R.string.reach_format), (fighter.reach ?: 0))
                    } else {
                        "-"
                    }
                }
                else -> ""
            }
        } else {
            return ""
        }
    }

    class StatsHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindStat(stat: String, fighterAValue: String, fighterBValue: String, last: Boolean) {
            // INVISIBLE keeps the divider's space, so the last row has the same height as the
            // others.
            itemView.findViewById<ImageView>(R.id.statDiv).visibility = if (last) View.INVISIBLE else View.VISIBLE
            itemView.findViewById<TextView>(R.id.statValue).text = stat
            itemView.findViewById<TextView>(R.id.fighterAValue).text = fighterAValue
            itemView.findViewById<TextView>(R.id.fighterBValue).text = fighterBValue
        }
    }
}
