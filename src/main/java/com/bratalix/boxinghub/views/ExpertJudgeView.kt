/*
 * Shows one judge's scorecard: a photo loaded by Picasso from a URL built from the judge id, and a
 * label with fighter A's score, a dash and fighter B's score. The higher score is painted white,
 * and both are white on a tie. When fighterAScore is kInvalid, the label shows only a dash.
 */
package com.bratalix.boxinghub.views

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.config.kInvalid
import com.bratalix.boxinghub.data.RequestManager
import com.squareup.picasso.Picasso
import java.util.Locale
import kotlin.math.max

class ExpertJudgeView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    var judgeId = kInvalid
    private var root: View = LayoutInflater.from(context).inflate(R.layout.judge_view, this)
    private val scoreLbl = root.findViewById<TextView>(R.id.judgeScoreLbl)
    private val profilePic = root.findViewById<ImageView>(R.id.judgePic)


    fun loadJudgeScore(fighterAScore: Int, fighterBScore: Int, judgeId: Int) {
        this.judgeId = judgeId

        // Locale.ENGLISH keeps the id in ASCII digits in the URL, whatever the device locale.
        Picasso.get().load(
            String.format(
                Locale.ENGLISH,
                RequestManager.kJudgeImgagesUri,
                judgeId
            )
        ).fit().centerCrop().into(profilePic)

        if (fighterAScore == kInvalid) {
            scoreLbl.text = "-"
        } else {
            val maxScore = max(fighterAScore, fighterBScore)
            val scoreA = String.format(Locale.getDefault(), "%d", fighterAScore)
            val scoreB = String.format(Locale.getDefault(), "%d", fighterBScore)

            // score holds the same text as the builder, so its indexes give the span ranges. For
            // 10 and 9 it is 10-9: A's span covers 0 to 2 and B stays unstyled.
            val score = String.format(Locale.getDefault(), "%s-%s", scoreA, scoreB)

            val spannableStringBuilder = SpannableStringBuilder()

            spannableStringBuilder.append(scoreA)

            if (fighterAScore == maxScore) {
                val colorSpan = ForegroundColorSpan(Color.WHITE)
                spannableStringBuilder.setSpan(
                    colorSpan,
                    0,
                    score.indexOf(scoreA) + scoreA.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            spannableStringBuilder.append("-")

            spannableStringBuilder.append(scoreB)

            if (fighterBScore == maxScore) {
                val colorSpan = ForegroundColorSpan(Color.WHITE)
                // On a tie such as 10-10, both halves are white, and B's span runs from one past
                // the dash, index 3, to index 5.
                spannableStringBuilder.setSpan(
                    colorSpan,
                    score.indexOf("-") + 1,
                    score.indexOf("-") + 1 + scoreB.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            scoreLbl.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)

        }
    }

}
