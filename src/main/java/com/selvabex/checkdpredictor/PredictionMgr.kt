/*
 * Routes a signed-in user into the fight-night prediction screens and sends their picks to
 * PredDataMgr. startPredictor checks the session, then checkForEntry asks for an existing entry. A
 * success caches it in lastPrediction and opens YourPicksActivity, a 404 opens an empty
 * PredictorActivity, and other codes show alerts. submitPrediction compares the cached entry's
 * fight night id with the submission to choose an update or an add, then opens SubmittedActivity
 * and finishes the caller. Because lastPrediction is shared singleton state, an update is chosen
 * only when checkForEntry has succeeded for the same fight night first.
 */
package com.selvabex.checkdpredictor

import android.app.Activity
import android.content.Intent

import com.selvabex.checkdauthmgr.CheckdAuthMgr
import com.selvabex.checkdauthmgr.utils.userHasSession
import com.selvabex.checkdconfig.showSimpleAlert
import com.selvabex.checkdpredictor.activity.PredictorActivity
import com.selvabex.checkdpredictor.activity.SubmittedActivity
import com.selvabex.checkdpredictor.activity.YourPicksActivity
import com.selvabex.checkdpredictor.data.ExistingPredictionFight
import com.selvabex.checkdpredictor.data.ExistingPredictionFightPrediction
import com.selvabex.checkdpredictor.data.PredDataMgr
import com.selvabex.checkdpredictor.data.PredictionSubmission

import org.json.JSONException

object PredictionMgr {

    /**
     * Overwritten by every startPredictor call, whose default argument reads this value, so a call
     * without the argument keeps the previous setting.
     */
    var isMMA: Boolean = false

    var headers: ArrayList<Pair<String, String>> = ArrayList()

    /**
     * Format template whose %d takes an integer, so String.format(kFighterImagesUri, 42) ends in
     * /42.png.
     */
    val kFighterImagesUri: String
        get() {
            return "https://s3-eu-west-1.amazonaws.com/content.fightimages.example/boxingscorecard/fighters/%d.png"
        }

    /**
     * Set only by a successful checkForEntry and cleared only after a successful update, so a
     * successful add leaves it in place.
     */
    private var lastPrediction: ExistingPredictionFight? = null

    const val kAppLink = "https://play.google.com/store/apps/details?id=com.example.fightapp"

    /**
     * HTTP status codes compared against the responseCode that PredDataMgr callbacks report.
     */
    object ResponseCodes {
        const val kSuccess = 200
        const val kNotfound = 404
        const val kUnauthorised = 401
        const val kGeneral = 422
    }

    /**
     * @param fightnightId      the id of the fight night to be predicted.
     * @param parent            the parent activity.
     * @param fightsHaveFinished  if the fight night in question has finished fighting.
     * @param isMMA             defaults to the current setting.
     */
    fun startPredictor(fightnightId: Int, parent: Activity, fightsHaveFinished: Boolean, isMMA: Boolean = this.isMMA) {
        this.isMMA = isMMA
        // Without a session no entry lookup happens, and the sign-in flow is started instead.
        if (parent.userHasSession()) {
            checkForEntry(fightnightId = fightnightId, parent = parent, fightsHaveFinished = fightsHaveFinished)
        } else {
            CheckdAuthMgr.authOperation(parent)
        }
    }

    /**
     * @param fightnightId      the id of the fight night.
     * @param handler           receives the user's existing prediction, or null if there is none.
     */
    fun doesUserHaveEntry(fightnightId: Int, activity: Activity, handler: (prediction: ExistingPredictionFightPrediction?) -> Unit) {
        // Without a session the handler is never invoked, so callers must not wait on it.
        if (activity.userHasSession()) {
            // The handler receives fight?.prediction whatever the success flag or response code,
            // so failures also arrive as null or as whatever fight carries.
            PredDataMgr.getEntry(fightnightId = fightnightId, activity = activity) { success, fight, responseCode ->
                handler(fight?.prediction)
            }
        }
    }

    @Throws(JSONException::class)
    internal fun submitPrediction(data: PredictionSubmission, parent: Activity, yourPicks: ArrayList<PredictorActivity.Companion.YourPicksObj>) {
        // Falls back to -1 when nothing is cached. For example, a cached id 17 gives "17", which
        // matches a submission for "17" and leads to an update; any other value leads to an add.
        // The comparison is on strings, so "017" would not match.
        val currentPredictionId: Int = lastPrediction?.prediction?.fightnight_id ?: -1
        val eventId = currentPredictionId.toString()
        if (eventId == data.fightnightId) {
            PredDataMgr.updatePrediction(predictionObj = data, activity = parent) { _, response, responseCode ->
                if (responseCode != ResponseCodes.kSuccess) {
                    val title = parent.getString(R.string.checkdconfig_error)
                    // Prefers the server's message and falls back to a generic string.
                    val descr = response?.message ?: parent.getString(R.string.checkdconfig_somethingwentwrongpleasetryagain)
                    parent.showSimpleAlert(title = title, message = descr) {}
                } else {
                    // Cleared so that a later submission without a fresh lookup goes through
                    // addPrediction.
                    lastPrediction = null
                    val intent = Intent(parent, SubmittedActivity::class.java).apply {
                        // toInt throws NumberFormatException if fightnightId is not numeric.
                        putExtra("fightnightid", data.fightnightId.toInt())
                        putExtra("prediction", yourPicks)
                    }
                    parent.startActivity(intent)
                    // Finishing the caller keeps Back from returning to the submitted picks
                    // screen.
                    parent.finish()
                }
            }
        } else {
            PredDataMgr.addPrediction(predictionObj = data, activity = parent) { _, response, responseCode ->
                if (responseCode != ResponseCodes.kSuccess) {
                    val title = parent.getString(R.string.checkdconfig_error)
                    val descr = response?.message ?: parent.getString(R.string.checkdconfig_somethingwentwrongpleasetryagain)
                    parent.showSimpleAlert(title = title, message = descr) {}
                } else {
                    val intent = Intent(parent, SubmittedActivity::class.java).apply {
                        putExtra("fightnightid", data.fightnightId.toInt())
                        putExtra("prediction", yourPicks)
                    }
                    parent.startActivity(intent)
                    parent.finish()
                }
            }
        }
    }

    fun outcomeCorrect(predictionResult: String?, decision: Decision): Boolean {
        // "ko" counts KO, TKO and SUB as correct, and "pd" counts PTS, UD, MD and SD. Any other
        // string, including null, gives false, and DQ, TD, DRAW and unknown decisions are never
        // correct. For example, "ko" with ESd gives false.
        return if (predictionResult == "ko") {
            decision == Decision.EKo || decision == Decision.ETko || decision == Decision.ESub
        } else if (predictionResult == "pd") {
            decision == Decision.EPts || decision == Decision.EUd || decision == Decision.EMd || decision == Decision.ESd
        } else false
    }

    /**
     * Counts both a draw and a TD decision as a draw.
     */
    fun outcomeIsDraw(decision: Decision) = decision == Decision.EDraw || decision == Decision.ETd

    private fun checkForEntry(fightnightId: Int, parent: Activity, fightsHaveFinished: Boolean) {
        PredDataMgr.getEntry(fightnightId = fightnightId, activity = parent) { success, fight, responseCode ->
            if (responseCode != ResponseCodes.kSuccess) {
                // A 404 means the user has no entry yet, so an empty predictor opens for this
                // fight night.
                if (responseCode == ResponseCodes.kNotfound) {
                    val intent = Intent(parent, PredictorActivity::class.java).apply {
                        putExtra("fightnightid", fightnightId)
                    }
                    parent.startActivity(intent)
                } else if (responseCode == ResponseCodes.kUnauthorised) {
                    val title = parent.getString(R.string.checkdconfig_error)
                    val desc = parent.getString(R.string.checkdconfig_forsecurityreasonsyouarerequiredtosigninagain)
                    // Only after the alert closes is the session cleared and sign-in restarted, in
                    // that order.
                    parent.showSimpleAlert(title = title, message = desc) {
                        CheckdAuthMgr.unauthorise(parent)
                        CheckdAuthMgr.authOperation(parent)
                    }
                } else {
                    val title = parent.getString(R.string.checkdconfig_error)
                    val descr = fight?.message ?: parent.getString(R.string.checkdconfig_somethingwentwrongpleasetryagain)
                    parent.showSimpleAlert(title = title, message = descr) {}
                }
            } else {
                // Cached so that a later submitPrediction for this fight night chooses
                // updatePrediction.
                lastPrediction = fight
                val intent = Intent(parent, YourPicksActivity::class.java).apply {
                    putExtra("fightnightprediction", lastPrediction)
                    putExtra("fightnightid", fightnightId)
                    putExtra("fightshavefinished", fightsHaveFinished)
                }
                parent.startActivity(intent)
            }
        }
    }

    /**
     * raw holds the upper-case decision string that from matches against.
     */
    enum class Decision(val raw: String) {
        EUd("UD"),
        EKo("KO"),
        ETko("TKO"),
        EPts("PTS"),
        EMd("MD"),
        ESd("SD"),
        EDq("DQ"),
        ETd("TD"),
        EDraw("DRAW"),
        ESub("SUB"),
        EUnknown(""),
        ;

        companion object {
            /**
             * The match is exact and case-sensitive, and first throws NoSuchElementException when
             * nothing matches. For example, "ko" throws, while an empty string returns EUnknown.
             */
            fun from(findValue: String): Decision = Decision.values().first { it.raw == findValue }
        }
    }
}
