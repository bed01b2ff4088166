/*
 * Shows a user's fight-night picks, lets them submit or edit those picks before the fights, and
 * lets them share an image of the picks. onCreate builds the pick list from intent extras and sets
 * which controls are visible according to whether the fights have finished. validateSubmit checks
 * that every pick has a method and that the entered total rounds fit within the scheduled rounds,
 * then builds the submission. Sharing runs that same check, then goes createShareView,
 * takeScreenShot, saveImage and sharePredictions. The list adapter calls methodChanged back as the
 * user edits picks, so yourPicks always holds the current choices.
 */
package com.selvabex.checkdpredictor.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.buildSpannedString
import androidx.core.text.color
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvabex.checkdconfig.showSimpleAlert
import com.selvabex.checkdpredictor.PredictionMgr
import com.selvabex.checkdpredictor.R
import com.selvabex.checkdpredictor.activity.PredictorActivity.Companion.YourPicksObj
import com.selvabex.checkdpredictor.adapter.PredPicksAdapter
import com.selvabex.checkdpredictor.adapter.PredPicksAdapter.YourPickHolder
import com.selvabex.checkdpredictor.adapter.PredShareViewAdapter
import com.selvabex.checkdpredictor.data.ExistingPredictionFight
import com.selvabex.checkdpredictor.data.Fighter
import com.selvabex.checkdpredictor.data.PredictionSubmission
import com.selvabex.checkdpredictor.data.PredictionSubmissionFight
import com.selvabex.checkdpredictor.data.Predictor
import kotlinx.android.synthetic.main.activity_your_picks.*
import kotlinx.android.synthetic.main.pred_shareview.view.*
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class YourPicksActivity : PredBaseActivity(), YourPickHolder.YourPickHolderDelegate {

    private lateinit var listView: RecyclerView
    /**
     * The same ArrayList object is handed to PredPicksAdapter in onCreate, so the element
     * replacements in methodChanged update the list the adapter holds; reassigning this field
     * after onCreate would leave the adapter on the old list.
     */
    private var yourPicks = arrayListOf<YourPicksObj>()
    /**
     * The default value does not run the setter, so the buttons only change when onCreate assigns
     * this flag. That assignment must come after setContentView, because the setter touches the
     * layout's views.
     */
    private var fightsHaveFinished = false
        set(value) {
            field = value
            editBtn.visibility = if(field) View.GONE else View.VISIBLE
            submitBtn.visibility = if(field) View.GONE else View.VISIBLE
            tieBreakerInfo.visibility = if(field) View.INVISIBLE else View.VISIBLE
            shareBtn.visibility = if(field) View.VISIBLE else View.GONE
            totalRoundsFld.isEnabled = !field
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_your_picks)

        listView = findViewById(R.id.picksList)
        listView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Assigning here runs the setter above. Finished fights hide edit, submit and the
        // tie-breaker info, show share, and lock the total-rounds field.
        fightsHaveFinished = intent.getBooleanExtra("fightshavefinished", false)

        prefightLayout.visibility = if(fightsHaveFinished) View.GONE else View.VISIBLE
        inprogressLayot.visibility = if(fightsHaveFinished) View.VISIBLE else View.GONE

        (intent.getSerializableExtra("fightnightpicks") as? ArrayList<YourPicksObj>)?.let {
            yourPicks = it
        }

        (intent.getSerializableExtra("fightnightprediction") as? ExistingPredictionFight)?.let {

            // A missing tie-breaker shows as "0" in both the label and the editable field.
            tiebreakerFld.text = it.prediction?.rounds_tie_breaker?.toString() ?: "0"
            yourPicks = arrayListOf()

            totalRoundsFld.setText(it.prediction?.rounds_tie_breaker?.toString() ?: "0")
            // roundsSum adds up actual_rounds across the fights, counting missing values as 0, and
            // is shown against the tie-breaker in the rounds tracker.
            var roundsSum = 0

            (it.prediction?.predictions ?: arrayListOf()).forEach { prediction ->

                roundsSum += prediction.actual_rounds ?: 0

                val fighter1 = Fighter(
                    prediction.fighter1_id,
                    prediction.fighter1_firstname,
                    prediction.fighter1_lastname,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )

                val fighter2 = Fighter(
                    prediction.fighter2_id,
                    prediction.fighter2_firstname,
                    prediction.fighter2_lastname,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )

                // A null result is passed as an empty string; how that maps to a method is left to
                // initFromServer.
                val originalMethod =
                    YourPicksObj.YourPicksMethod.initFromServer(prediction.result ?: "")

                // Missing server values are replaced with sentinels: -1 for the fight id, winner,
                // actual winner and actual rounds, and an empty string for status and actual
                // result.
                val pick = YourPicksObj(
                    Predictor(
                        prediction.fight_id ?: -1,
                        fighter1,
                        fighter2,
                        prediction.rounds_scheduled
                    ), originalMethod, prediction.winner_fighter_id ?: -1,
                    prediction.status ?: "",
                    prediction.actual_winner ?: -1,
                    prediction.actual_result ?: "",
                    prediction.actual_rounds ?: -1
                )

                yourPicks.add(pick)
            }

            // Builds a coloured bullet followed by the actual rounds total. For example, a
            // tie-breaker of 10 and actual rounds totalling 10 give a green dot, while a total of
            // 9 gives a red one.
            roundsTrackerFld.text = buildSpannedString {
                color(
                    getRoundsTrackerDotColour(
                        it.prediction?.rounds_tie_breaker ?: 0,
                        roundsSum
                    )
                ) {
                    append("\u2022 ")
                }
                append(roundsSum.toString())
            }
        }

        // Editing is enabled in the adapter only while the fights have not finished.
        listView.adapter =
            PredPicksAdapter(
                yourPicks,
                this,
                !fightsHaveFinished
            )

        totalRoundsHdr.text =
            String.format(
                Locale.getDefault(),
                getString(R.string.pred_totalrounds_format),
                sumRounds()
            )

        // Once fights are finished, the three column headers change meaning to tracking, winner
        // and method, and the top share button is hidden.
        if(fightsHaveFinished) {
            navShareBtn.visibility = View.INVISIBLE
            winnerHdr.text = getString(R.string.pred_track_my_picks)
            koHdr.text = getString(R.string.pred_winner)
            decisionHdr.text = getString(R.string.pred_method)

        } else {
            navShareBtn.visibility = View.VISIBLE
            winnerHdr.text = getString(R.string.pred_winner)
            koHdr.text = getString(
                if (PredictionMgr.isMMA) R.string.pred_kotkosub
                else R.string.pred_kotko
            )
            decisionHdr.text = getString(R.string.pred_decision)
        }
    }

    /**
     * Adds the scheduled rounds of every pick, counting null as 0. Fights scheduled for 12, 10 and
     * null rounds give 22. This sets the header total and the upper limit checked in
     * validateSubmit.
     */
    private fun sumRounds() : Int {
        var sum = 0
        yourPicks.forEach {
            sum += (it.model.rounds_scheduled ?: 0)
        }
        return sum
    }

    /**
     * The dot is green only on an exact match; rounds above or below the tie-breaker both give
     * red.
     */
    private fun getRoundsTrackerDotColour(max : Int, current : Int) : Int {

        return if(current == max) {
            ContextCompat.getColor(this, R.color.pred_MediumSeaGreen)
        } else {
            ContextCompat.getColor(this, R.color.pred_CoralRed)
        }
    }

    /**
     * Returns null after showing an alert on the first failed check, or returns a submission built
     * from every pick. The checks run in order: each pick has a method, the total rounds parse as
     * an integer, and that integer does not exceed sumRounds.
     */
    private fun validateSubmit() : PredictionSubmission? {

        //check all fights have predictions
        yourPicks.forEach {
            // Stops at the first fight without a method, and the alert names that fight's two
            // fighters, with "?" for a missing name.
            if(it.method == YourPicksObj.YourPicksMethod.ENone) {
                showSimpleAlert(
                    getString(R.string.pred_predictionincomplete),
                    String.format(Locale.getDefault(), getString(R.string.pred_predictionincomplete_msg),
                        it.model.fighter1?.firstname ?: "?",
                        it.model.fighter1?.lastname ?: "?",
                        it.model.fighter2?.firstname ?: "?",
                        it.model.fighter2?.lastname ?: "?"
                    ),
                    {
                    }
                )
                // This return leaves validateSubmit itself, not just the forEach lambda, so later
                // checks never run.
                return null
            }
        }

        //total number of rounds must be entered and not exceed the scheduled rounds
        totalRoundsFld.text.toString().toIntOrNull()?.let { rounds ->
            if(rounds >  sumRounds()) {
                showSimpleAlert(
                    getString(R.string.pred_predictionerror),
                    String.format(Locale.getDefault(), getString(R.string.pred_predictionerror_msg), sumRounds()),
                    {
                    }
                )
                return null
            }

            val totalRounds = rounds.toString()

            val predictionFights = arrayListOf<PredictionSubmissionFight>()
            yourPicks.forEach {
                // Each fight becomes string-valued fields: fight id, winner id, and the method's
                // server value.
                predictionFights.add(
                    PredictionSubmissionFight(
                        it.model.fight_id.toString(),
                        it.winner.toString(),
                        YourPicksObj.YourPicksMethod.serverValue(it.method)
                    )
                )
            }

            return PredictionSubmission(
                fightnightId.toString(),
                totalRounds,
                predictionFights
            )

        } ?: run {
            showSimpleAlert(
                getString(R.string.pred_predictionincomplete),
                getString(R.string.pred_predictrounds_msg),
                {
                }
            )
            return null
        }
    }

    private fun createShareView() : View {

        // Giving inflate a fresh LinearLayout as root attaches the layout to that parent and
        // returns the parent. The view is never placed on screen and is only measured and drawn in
        // takeScreenShot.
        val inflatedView = layoutInflater.inflate(R.layout.pred_shareview, LinearLayout(this))

        // With no picks, the subtitle is blank and the two-column branch below runs with empty
        // lists.
        yourPicks.getOrNull(0)?.let { firstPick ->

            inflatedView.subtitleTextView.text =
                String.format(
                    Locale.getDefault(),
                    getString(R.string.here_are_my_predictions_for_the_s_vs_s_card),
                    firstPick.model.fighter1?.lastname?.uppercase(Locale.getDefault()),
                    firstPick.model.fighter2?.lastname?.uppercase(Locale.getDefault())
                )

        } ?: run {
            inflatedView.subtitleTextView.text = ""
        }

        // A single pick uses the standalone view; any other count uses two columns.
        if(yourPicks.size == 1) {
            //hide recyclerviews and show single view
            inflatedView.leftRecyclerView.visibility = View.GONE
            inflatedView.recylerSpacerView.visibility = View.GONE
            inflatedView.rightRecylerView.visibility = View.GONE
            inflatedView.singlePredictionView.visibility = View.VISIBLE

            inflatedView.singlePredictionView.findViewById<TextView>(R.id.predictionTextView).text = createPredictionStringForPick(
                yourPicks[0]
            )

            inflatedView.singlePredictionView.findViewById<TextView>(R.id.fightersTextView).text = createFightersStringForPick(
                yourPicks[0]
            )

        } else {
            //show recyclerviews and hide single view
            inflatedView.leftRecyclerView.visibility = View.VISIBLE
            inflatedView.recylerSpacerView.visibility = View.VISIBLE
            inflatedView.rightRecylerView.visibility = View.VISIBLE

            val leftPredictions = arrayListOf<CharSequence>()
            val rightPredictions = arrayListOf<CharSequence>()
            val leftFighters = arrayListOf<CharSequence>()
            val rightFighters = arrayListOf<CharSequence>()
            // Picks alternate between columns by index: with five picks, indexes 0, 2 and 4 go
            // left and 1 and 3 go right, so the left column never has fewer rows than the right.
            yourPicks.forEachIndexed { index, pick ->
                val pred = createPredictionStringForPick(pick)
                val fighters = createFightersStringForPick(pick)
                if(index % 2 == 0) {
                    leftPredictions.add(pred)
                    leftFighters.add(fighters)
                } else {
                    rightPredictions.add(pred)
                    rightFighters.add(fighters)
                }
            }
            val leftAdapter = PredShareViewAdapter(
                leftPredictions,
                leftFighters
            )
            val rightAdapter = PredShareViewAdapter(
                rightPredictions,
                rightFighters
            )

            inflatedView.leftRecyclerView.layoutManager = LinearLayoutManager(this)
            inflatedView.leftRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {})
            inflatedView.leftRecyclerView.adapter = leftAdapter
            inflatedView.rightRecylerView.layoutManager = LinearLayoutManager(this)
            inflatedView.rightRecylerView.addItemDecoration(object : RecyclerView.ItemDecoration() {})
            inflatedView.rightRecylerView.adapter = rightAdapter
        }

        return inflatedView
    }

    /**
     * Builds text such as "LASTNAME BY METHOD", where "BY" is shrunk to 65% and drawn in the
     * secondary colour, and the method text comes from YourPicksMethod.stringValue.
     */
    private fun createPredictionStringForPick(pick : YourPicksObj) : CharSequence {
        val by = "BY"

        val bySpan = SpannableString(by)

        val secondaryColourSpan = ForegroundColorSpan(getColor(R.color.secondaryColour))
        val relativeSpan = RelativeSizeSpan(0.65f)

        bySpan.setSpan(secondaryColourSpan, 0, bySpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        bySpan.setSpan(relativeSpan, 0, bySpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // A winner id of 0 means a draw. The function then returns only a yellow "DRAW" and skips
        // the method text entirely.
        val winner = if (pick.winner == 0) {
            //draw
            val drawSpan = SpannableString("DRAW")
            drawSpan.setSpan(ForegroundColorSpan(getColor(R.color.pred_Yellow)), 0, drawSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return drawSpan
        } else if (pick.model.fighter1?.id == pick.winner) {
            pick.model.fighter1?.lastname
        } else {
            pick.model.fighter2?.lastname
        }

        val winnerSpan = SpannableString("${winner?.uppercase(Locale.getDefault())} ")
        val predictionMethod = " ${YourPicksObj.YourPicksMethod.stringValue(pick.method).uppercase(Locale.getDefault())}"

        val methodSpan = SpannableString(predictionMethod)

        return TextUtils.concat(winnerSpan, bySpan, methodSpan)
    }

    /**
     * Missing names become empty strings before being uppercased and put into the "first last vs
     * first last" resource format.
     */
    private fun createFightersStringForPick(pick : YourPicksObj) : String {
        val firstNameOne = pick.model.fighter1?.firstname ?: ""
        val lastNameOne = pick.model.fighter1?.lastname ?: ""
        val firstNameTwo = pick.model.fighter2?.firstname ?: ""
        val lastNameTwo = pick.model.fighter2?.lastname ?: ""

        return getString(R.string.pred_firstname_lastname_vs_firstname_lastname,
            firstNameOne.uppercase(Locale.getDefault()),
            lastNameOne.uppercase(Locale.getDefault()),
            firstNameTwo.uppercase(Locale.getDefault()),
            lastNameTwo.uppercase(Locale.getDefault()))
    }

    /**
     * The share view is never attached to a window, so it must be measured, then laid out, then
     * drawn in that order, or it has no size to draw. UNSPECIFIED specs let it take its natural
     * width and height.
     */
    private fun takeScreenShot() : Bitmap {
        val shareView = createShareView()
        shareView.isDrawingCacheEnabled = true
        shareView.measure(
            View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        shareView.layout(0, 0, shareView.measuredWidth, shareView.measuredHeight)
        shareView.buildDrawingCache()
        val bitmap = Bitmap
            .createBitmap(shareView.drawingCache)
        shareView.isDrawingCacheEnabled = false


        return bitmap
    }

    /**
     * Writes the image to a fixed file under the cache directory, replacing any earlier share
     * image, and returns a FileProvider content URI for it. An IOException is logged and gives
     * null.
     */
    private fun saveImage(image: Bitmap): Uri? {
        val imagesFolder = File(cacheDir, "images")
        var uri: Uri? = null

        try {
            imagesFolder.mkdirs()

            val file = File(imagesFolder, "shared_image.png")

            val stream = FileOutputStream(file)
            image.compress(Bitmap.CompressFormat.PNG, 70, stream)
            stream.flush()
            stream.close()
            uri = FileProvider.getUriForFile(
                this@YourPicksActivity,
                "com.bratalix.boxinghub.fileprovider", file
            )
        } catch (e: IOException) {
            Log.d("saving", "IOException while trying to write file for sharing: " + e.message)
        }

        return uri
    }

    /**
     * The read-permission flag lets the app chosen in the chooser open the content URI returned by
     * saveImage.
     */
    private fun sharePredictions(uri : Uri) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "image/*"

        intent.putExtra(Intent.EXTRA_STREAM, uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "Share via"))
    }

    /**
     * A prediction is submitted only when validateSubmit returns one; otherwise its alert has
     * already been shown.
     */
    fun submitBtnPressed(view : View) {
        validateSubmit()?.let {
            PredictionMgr.submitPrediction(it, this, yourPicks)
        }
    }

    /**
     * Opens the predictor for the same fight night and finishes this screen so it does not stay on
     * the back stack.
     */
    fun editBtnPressed(view : View) {
        val intent = Intent(this, PredictorActivity::class.java)
        intent.putExtra("fightnightid", fightnightId)
        startActivity(intent)
        finish()
    }

    /**
     * Sharing is gated by the same validation as submitting, so incomplete picks or an invalid
     * rounds total show an alert instead of sharing. A null URI from saveImage ends the share
     * silently.
     */
    fun shareBtnPressed(view : View) {
        validateSubmit()?.let {

            val bitmap = takeScreenShot()
            val uri = bitmap?.let { saveImage(it) }

            uri?.let { sharePredictions(it) }
        }
    }

    /**
     * Swaps in the edited pick at every index whose fight id matches. A pick whose fight id
     * matches nothing is not added.
     */
    override fun methodChanged(pick: YourPicksObj) {
        yourPicks.forEachIndexed { index, obj ->
            if (obj.model.fight_id == pick.model.fight_id) {
                yourPicks[index] = pick
            }
        }
    }
}
