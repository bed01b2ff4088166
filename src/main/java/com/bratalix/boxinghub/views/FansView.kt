/*
 * Draws a fan-vote bar in which fighter A's fill, a draw fill and fighter B's fill share one
 * LinearLayout by weight. Optional percentage labels show the two fighters' shares. setPercentages
 * sets the three weights and can animate the change in width.
 */
package com.bratalix.boxinghub.views

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bratalix.boxinghub.R
import java.util.Locale

class FansView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var root: View = LayoutInflater.from(context).inflate(R.layout.fansview, this)
    private val fightAPercLbl = root.findViewById<TextView>(R.id.fighterALbl)
    private val fightBPercLbl = root.findViewById<TextView>(R.id.fighterBLbl)
    private val fightAPercFill = root.findViewById<ImageView>(R.id.fighterAFill)
    private val fightDrawPercFill = root.findViewById<ImageView>(R.id.drawFill)
    private val fightBPercFill = root.findViewById<ImageView>(R.id.fighterBFill)
    private val fansViewFillHolder = root.findViewById<LinearLayout>(R.id.fansViewFillHolder)

    /**
     * A LayoutTransition with CHANGING enabled animates the fills as they resize, and a null
     * transition makes size changes instant.
     */
    private fun enableAnimation(enable: Boolean) {
        if (enable) {
            val transition = LayoutTransition()
            transition.enableTransitionType(LayoutTransition.CHANGING)
            fansViewFillHolder.layoutTransition = transition
        } else {
            fansViewFillHolder.layoutTransition = null
        }
    }

    fun setPercentages(aPercentage: Int, bPercentage: Int, showPercentages: Boolean, animate: Boolean) {
        // Each call sets the animation mode again, so animate holds for this update and for later
        // ones until another call changes it.
        enableAnimation(animate)

        // set layout weights of views defining percentage ratios
        val percentageA: Double = aPercentage.toDouble() / 100
        val percentageB: Double = bPercentage.toDouble() / 100

        // Set percentage fill for fight a.
        var llParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, percentageA.toFloat())

        fightAPercFill.layoutParams = llParams

        // Set percentage fill for fight b.
        llParams = LinearLayout.LayoutParams (0, LinearLayout.LayoutParams.MATCH_PARENT, percentageB.toFloat())

        fightBPercFill.layoutParams = llParams

        // Draw fill is a split between the apparent fight percent fill and whatever is left over.
        llParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.MATCH_PARENT,
            (1.0 - percentageA - percentageB).toFloat()
        )
        fightDrawPercFill.layoutParams = llParams

        if (showPercentages) {
            // %% prints a literal percent sign, so 45 is shown as 45%.
            fightAPercLbl.text = String.format(Locale.getDefault(), "%d%%", aPercentage)
            fightBPercLbl.text = String.format(Locale.getDefault(), "%d%%", bPercentage)
        } else {
            // With showPercentages off, both labels are set to empty text.
            fightAPercLbl.text = ""
            fightBPercLbl.text = ""
        }

    }


}
