/*
 * Runs the predictor through its real screens under Robolectric against the stub backend. The flow
 * covers opening it from the fight card, swiping cards to pick winners, choosing methods and
 * rounds, submitting, editing an existing entry, and showing results and sharing for finished
 * nights. Tests sign in through TestSupport and copy the stored JWT into PredictionMgr.headers,
 * which the predictor sends with its requests. Screens hand over by starting activities, so each
 * step waits for the next started intent and builds that activity from it. Saved entries are then
 * fetched straight from the backend to check what was sent.
 */
package com.selvabex.checkdpredictor

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bratalix.boxinghub.R as AppR
import com.bratalix.boxinghub.TabsSupport
import com.bratalix.boxinghub.TestSupport
import com.bratalix.boxinghub.activities.BaseActivity
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.config.Prefs
import com.selvabex.checkdauthmgr.activities.cam_AuthActivity
import com.selvabex.checkdauthmgr.utils.userHasSession
import com.google.gson.Gson
import com.selvabex.checkdpredictor.activity.PredictorActivity
import com.selvabex.checkdpredictor.activity.PredictorActivity.Companion.YourPicksObj
import com.selvabex.checkdpredictor.activity.PredictorActivity.Companion.YourPicksObj.YourPicksMethod
import com.selvabex.checkdpredictor.activity.SubmittedActivity
import com.selvabex.checkdpredictor.activity.YourPicksActivity
import com.selvabex.checkdpredictor.adapter.PredPicksAdapter
import com.selvabex.checkdpredictor.data.Fighter
import com.selvabex.checkdpredictor.data.PredictionFight
import com.selvabex.checkdpredictor.data.Predictor
import com.selvabex.checkdpredictor.views.PredFightCard
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.Serializable
import java.time.Duration

/** The predictor driven through its own screens against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class PredictorFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A plain activity used as the caller of startPredictor, so the intents it starts can be read.
     */
    private lateinit var host: Activity

    @After fun close() = TabsSupport.close()

    @Before
    fun setUp() {
        // The manifest's PicassoProvider, which Robolectric does not start on its own.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    /** Signs in and sets the headers the way FightNightFragment does. */
    private fun signIn(email: String) {
        TestSupport.signIn(app, email)
        // The predictor reads its auth header from PredictionMgr, not from prefs, so the header is
        // built here from the stored JWT.
        PredictionMgr.headers = arrayListOf(Pair("Authorization", "Bearer " + Prefs(app).jwt))
    }

    private fun started(from: Activity): Intent {
        // The start can follow an asynchronous answer, so this polls first. Taking the intent then
        // consumes it, so the next call sees the following start.
        TestSupport.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    private inline fun <reified T : Activity> open(intent: Intent): T {
        // Fails if the intent targets another screen, before anything is built from it.
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /**
     * Fetches the saved entry for a fight night with the current token, so tests can read back
     * what the screens submitted.
     */
    private fun entry(night: Int) = TestSupport.call("GET", TestSupport.kApiUrl + "prediction/$night", token = Prefs(app).jwt)

    /** A finger drag on the top card, then the fly-off animation. */
    private fun swipeTop(predictor: PredictorActivity, dx: Float, dy: Float) {
        val holder = predictor.findViewById<RelativeLayout>(R.id.cardHolder)
        // Cards are stacked in the holder, so the top card is its last child.
        val card = holder.getChildAt(holder.childCount - 1)
        val t = SystemClock.uptimeMillis()
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 400f, 0))
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100f + dx, 400f + dy, 0))
        // Idling between move and up lets the touch handler register the drag before release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100f + dx, 400f + dy, 0))
        // This idle lets the fly-off animation finish so the card leaves the holder before the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun row(picks: YourPicksActivity, i: Int): View {
        val list = picks.findViewById<RecyclerView>(R.id.picksList)
        // RecyclerView lays out rows asynchronously, so this waits until position i has a bound
        // holder.
        TestSupport.waitFor { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun submit(picks: YourPicksActivity, rounds: String): Intent {
        picks.findViewById<EditText>(R.id.totalRoundsFld).setText(rounds)
        picks.findViewById<View>(R.id.submitBtn).performClick()
        // Returns the next started intent so the caller can check where the submit led.
        return started(picks)
    }

    @Test
    fun noEntryOpensPredictorSwipesThenSubmitAdds() {
        signIn(TestSupport.newAccount("pred"))
        // The fight card's header button, as the app shows it for upcoming night 102.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { TabsSupport.opened.add(it) }.get()
        TestSupport.waitFor { main.supportFragmentManager.fragments.isNotEmpty() }
        val card = BaseActivity.ScorecardFragments.EFightCardFragment
        main.pushFragWithExtras(BaseActivity.Fragments.Scorecard(card), Bundle().apply { putInt("FIGHTNIGHTID", 102) }, card.raw)
        TestSupport.waitFor { main.findViewById<View>(AppR.id.predictionBtn)?.visibility == View.VISIBLE }
        // Clears the intents from MainActivity's startup, so started() returns the predictor
        // launch and nothing older.
        shadowOf(main).clearNextStartedActivities()
        main.findViewById<View>(AppR.id.predictionBtn).performClick()
        val predictor = open<PredictorActivity>(started(main))
        val holder = predictor.findViewById<RelativeLayout>(R.id.cardHolder)
        // The night has two fights, so two cards are stacked, and child 1 is the top one.
        TestSupport.waitFor { holder.childCount == 2 }
        val top = holder.getChildAt(1)
        assertEquals("Luis Marin", text(top, R.id.fighterAName))
        assertEquals("Jack Doyle", text(top, R.id.fighterBName))
        // Each letter of the fighter's form string becomes one icon in the record row.
        assertEquals(5, top.findViewById<LinearLayout>(R.id.fighterARecord).childCount)
        // Both fighter photos replace the placeholder once the S3 image host answers.
        for (img in listOf(R.id.fighterAImg, R.id.fighterBImg)) icon(top.findViewById(img), placeholder = R.drawable.profile_nav)
        val stats = top.findViewById<RecyclerView>(R.id.fightStatsList)
        TestSupport.waitFor { stats.childCount > 0 }
        // The first stats row joins the stat name with both fighters' values.
        assertEquals("Age 27 33", listOf(R.id.statValue, R.id.fighterAValue, R.id.fighterBValue).joinToString(" ") { text(stats.getChildAt(0), it) })

        // A right swipe leaves one card. The up swipe on the last card records a draw and opens
        // the picks screen.
        swipeTop(predictor, 400f, 0f) // right: fighter B
        assertEquals(1, holder.childCount)
        swipeTop(predictor, 0f, -400f) // up: draw
        val picks = open<YourPicksActivity>(started(predictor))
        // The predictor closes itself when it hands over to the picks screen.
        assertTrue(predictor.isFinishing)
        assertEquals("Jack Doyle", text(row(picks, 0), R.id.topLbl))
        assertEquals("vs Luis Marin", text(row(picks, 0), R.id.bottomLbl))
        assertEquals("DRAW", text(row(picks, 1), R.id.topLbl))
        assertEquals("Total rounds (max 22)", text(picks.window.decorView, R.id.totalRoundsHdr))

        // Only the first row gets a method, because the draw row has no winner to choose a method
        // for.
        row(picks, 0).findViewById<View>(R.id.koBtn).performClick()
        val done = submit(picks, "20")
        assertEquals(102, done.getIntExtra("fightnightid", -1))
        val submitted = open<SubmittedActivity>(done)
        assertEquals("Your prediction has been submitted", text(submitted.window.decorView, R.id.submittedLbl))
        assertEquals("Predictor", text(submitted.window.decorView, R.id.titleTextView))

        // The entry is read back from the backend. The draw pick is stored with winner id 0 and
        // result 'pd', although no method was pressed for it.
        val saved = entry(102).getJSONObject("prediction")
        assertEquals(20, saved.getInt("rounds_tie_breaker"))
        val p = saved.getJSONArray("predictions")
        assertEquals("4 ko", p.getJSONObject(0).let { "${it.getInt("winner_fighter_id")} ${it.getString("result")}" })
        assertEquals("0 pd", p.getJSONObject(1).let { "${it.getInt("winner_fighter_id")} ${it.getString("result")}" })
    }

    @Test
    fun existingEntryOpensYourPicksAndEditUpdatesIt() {
        signIn(TestSupport.newAccount("pred"))
        // The entry is posted straight to the API with ids and rounds as strings, so the picks
        // screen opens on an existing prediction.
        val body = JSONObject("{fightnightId:'202',round:'6',fights:[{fightId:'2021',winnerFighterId:'23',result:'ko'},{fightId:'2022',winnerFighterId:'26',result:'pd'}]}")
        assertEquals("Prediction saved", TestSupport.call("POST", TestSupport.kApiUrl + "prediction", body, Prefs(app).jwt).getString("message"))

        PredictionMgr.startPredictor(202, host, false, true)
        val picks = open<YourPicksActivity>(started(host))
        assertEquals("6", picks.findViewById<EditText>(R.id.totalRoundsFld).text.toString())
        // The selected buttons show each stored result mapped back to its method.
        assertTrue(row(picks, 0).findViewById<View>(R.id.koBtn).isSelected)
        assertTrue(row(picks, 1).findViewById<View>(R.id.decisionBtn).isSelected)
        assertEquals("KO/TKO/Sub", text(picks.window.decorView, R.id.koHdr))

        picks.findViewById<View>(R.id.editBtn).performClick()
        val predictor = open<PredictorActivity>(started(picks))
        // Edit closes the picks screen and reopens the predictor with both cards.
        assertTrue(picks.isFinishing)
        val holder = predictor.findViewById<RelativeLayout>(R.id.cardHolder)
        TestSupport.waitFor { holder.childCount == 2 }
        swipeTop(predictor, -400f, 0f) // left: fighter A
        // Both left swipes pick fighter A. The methods are then swapped from the stored ones.
        swipeTop(predictor, -400f, 0f)
        val repicked = open<YourPicksActivity>(started(predictor))
        row(repicked, 0).findViewById<View>(R.id.decisionBtn).performClick()
        row(repicked, 1).findViewById<View>(R.id.koBtn).performClick()
        assertEquals(SubmittedActivity::class.java.name, submit(repicked, "8").component?.className)

        val saved = entry(202).getJSONObject("prediction")
        assertEquals(8, saved.getInt("rounds_tie_breaker"))
        val p = saved.getJSONArray("predictions")
        // The new winners and methods replace the earlier picks in the same entry.
        assertEquals("23 pd", p.getJSONObject(0).let { "${it.getInt("winner_fighter_id")} ${it.getString("result")}" })
        assertEquals("21 ko", p.getJSONObject(1).let { "${it.getInt("winner_fighter_id")} ${it.getString("result")}" })
    }

    @Test
    fun startAnswered401AlertsThenAsksToSignIn() {
        signIn(TestSupport.newAccount("pred"))
        // The revoked bearer token makes the predictor's start request fail as unauthorised.
        PredictionMgr.headers = arrayListOf(Pair("Authorization", "Bearer revoked"))
        PredictionMgr.startPredictor(102, host, false)
        TestSupport.waitFor { ShadowDialog.getShownDialogs().any { it is AlertDialog && it.isShowing } }
        val alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        assertEquals(app.getString(R.string.checkdconfig_forsecurityreasonsyouarerequiredtosigninagain),
            alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Nothing is started until the user answers the alert.
        assertEquals(null, shadowOf(host).peekNextStartedActivity())
        // The neutral button clears the session and starts the auth screen, as the two checks
        // after idling show.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(cam_AuthActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
        assertFalse(host.userHasSession())
    }

    @Test
    fun submitChecksAlertInOrderAndSendNothing() {
        signIn(TestSupport.newAccount("pred"))
        // Fights are read straight from the API into the data classes, so the picks screen can be
        // opened with a prepared list without swiping.
        val fights = Gson().fromJson(TestSupport.call("GET", TestSupport.kApiUrl + "predictors/102", token = Prefs(app).jwt).toString(),
            PredictionFight::class.java).predictors!!
        val chosen = arrayListOf(YourPicksObj(fights[0], YourPicksMethod.ENone, 4), YourPicksObj(fights[1], YourPicksMethod.EDecision, 0))
        val picks = open<YourPicksActivity>(Intent(app, YourPicksActivity::class.java)
            .putExtra("fightnightid", 102 as Serializable?).putExtra("fightnightpicks", chosen))
        // Sets the rounds, submits, and returns the alert's message after dismissing it, so the
        // next call finds a fresh dialog.
        fun alertFor(rounds: String): String {
            picks.findViewById<EditText>(R.id.totalRoundsFld).setText(rounds)
            picks.findViewById<View>(R.id.submitBtn).performClick()
            val alert = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
            assertTrue(alert.isShowing)
            alert.dismiss()
            return alert.findViewById<TextView>(android.R.id.message)!!.text.toString()
        }
        // The checks run in order: a missing method is reported even while the rounds are out of
        // range, then the range, then an empty field.
        assertEquals("Choose a method for Luis Marin vs Jack Doyle.", alertFor("99"))
        row(picks, 0).findViewById<View>(R.id.koBtn).performClick()
        assertEquals("Total rounds can't be more than 22.", alertFor("23"))
        assertEquals("Enter the total number of rounds.", alertFor(""))
        // The sleep and idle give any request time to land. No screen is started and no entry is
        // saved.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, shadowOf(picks).peekNextStartedActivity())
        assertFalse(entry(102).has("prediction"))
    }

    /** The resource id of the bitmap Picasso put in [v], once it is there and is not [placeholder]. */
    private fun icon(v: View, placeholder: Int? = null): Int {
        // createdFromResId names the drawable resource the bitmap was decoded from, or null before
        // Picasso sets a bitmap.
        fun resId() = ((v as ImageView).drawable as? BitmapDrawable)?.let { shadowOf(it.bitmap).createdFromResId }
        // Picasso delivers in batches 200 ms apart on the (paused) clock.
        TestSupport.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); resId().let { it != null && it != placeholder } }
        return resId()!!
    }

    @Test
    fun finishedNightTracksPicksAndShares() {
        // The account already has entries on the backend, and they are only read here.
        signIn("known@example.com") // read only
        PredictionMgr.startPredictor(101, host, true, false)
        val live = open<YourPicksActivity>(started(host))
        val decor = live.window.decorView
        assertEquals("Track my picks|Winner|Method", listOf(R.id.winnerHdr, R.id.koHdr, R.id.decisionHdr).joinToString("|") { text(decor, it) })
        // Finished nights hide the submit button, so the screen only shows results.
        assertEquals(View.GONE, live.findViewById<View>(R.id.submitBtn).visibility)
        assertEquals("18", text(decor, R.id.tiebreakerFld))
        val tracker = live.findViewById<TextView>(R.id.roundsTrackerFld).text as Spanned
        assertEquals("\u2022 13", tracker.toString()) // 8 rounds of 1011 + 5 done of 1012
        // The bullet at index 0 carries the coral colour span.
        assertEquals(ContextCompat.getColor(live, R.color.pred_CoralRed),
            tracker.getSpans(0, 1, ForegroundColorSpan::class.java)[0].foregroundColor)
        // 1011 finished (picked Silva by KO, Cole won on points): both marks wrong; 1012 live: in progress.
        assertEquals(R.drawable.pred_incorrect_prediction, icon(row(live, 0).findViewById(R.id.koBtn)))
        assertEquals(R.drawable.pred_incorrect_prediction, icon(row(live, 0).findViewById(R.id.decisionBtn)))
        assertEquals(R.drawable.pred_inprogress_prediction, icon(row(live, 1).findViewById(R.id.koBtn)))

        PredictionMgr.startPredictor(203, host, true, true)
        val done = open<YourPicksActivity>(started(host))
        // 2031: Tanaka by decision, right on both; 2032: Nilsen won by TKO, not the pick, by KO.
        assertEquals(R.drawable.pred_correct_prediction, icon(row(done, 0).findViewById(R.id.koBtn)))
        assertEquals(R.drawable.pred_correct_prediction, icon(row(done, 0).findViewById(R.id.decisionBtn)))
        assertEquals(R.drawable.pred_incorrect_prediction, icon(row(done, 1).findViewById(R.id.koBtn)))
        assertEquals(R.drawable.pred_correct_prediction, icon(row(done, 1).findViewById(R.id.decisionBtn)))
        // The bottom label shows the method that actually won, not the one picked.
        assertEquals("KO/TKO/Sub", text(row(done, 1), R.id.bottomLbl))

        // Sharing writes a PNG into cacheDir/images and sends it through a chooser as a
        // FileProvider URI with a read grant.
        done.findViewById<View>(R.id.shareBtn).performClick()
        val chooser = started(done)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.bratalix.boxinghub.fileprovider/images/shared_image.png", uri.toString())
        assertTrue(File(app.cacheDir, "images/shared_image.png").length() > 0)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    private fun fight(recordA: String?, recordB: String?) = Predictor(1, Fighter(4, "Luis", "Marin", null, null, null, null, null, null, null, recordA),
        Fighter(5, "Jack", "Doyle", null, null, null, null, null, null, null, recordB), 12)

    @Test
    fun recycledFinishedRowShowsItsMethodResult() {
        // The first pick is a finished draw and the second a finished KO, bound in turn to one
        // holder.
        val picks = arrayListOf(YourPicksObj(fight(null, null), YourPicksMethod.EDecision, 0, "finished", 0, "DRAW"),
            YourPicksObj(fight(null, null), YourPicksMethod.EKo, 4, "finished", 4, "KO"))
        val adapter = PredPicksAdapter(picks, host, false)
        // A single holder is reused for both positions, as RecyclerView recycling would do.
        val row = adapter.onCreateViewHolder(FrameLayout(host), 0)
        adapter.onBindViewHolder(row, 0) // the draw pick hides the method result
        adapter.onBindViewHolder(row, 1)
        // The draw bind hides the decision button, so the later bind must show it again.
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.decisionBtn).visibility)
    }

    @Test
    fun reboundCardDrawsOnlyItsOwnForm() {
        val card = PredFightCard(host, null)
        fun icons() = listOf(R.id.fighterARecord, R.id.fighterBRecord).map { card.findViewById<LinearLayout>(it).childCount }
        // W, D and L each draw one icon. Null draws none, and other characters are skipped, so
        // "WXL" gives 2 and "?" gives 0. Each bind first removes the earlier icons.
        card.setCardData(fight("WWL", "DL"))
        assertEquals(listOf(3, 2), icons())
        card.setCardData(fight(null, null))
        assertEquals(listOf(0, 0), icons())
        card.setCardData(fight("WXL", "?"))
        assertEquals(listOf(2, 0), icons())
    }
}
