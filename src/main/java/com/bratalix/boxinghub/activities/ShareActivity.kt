/*
 * Shows a landscape scorecard for one fight, built from the launching intent's extras, and lets
 * the user share a screenshot of it. onCreate copies the extras into fields, and setupView adds
 * rows through drawRound: a header, one row per scheduled round, then a total. shareBtnPressed
 * captures the shareHolder layout, saves it to the media store and opens a share chooser. Sharing
 * needs the write-storage permission; if it is missing, requestStoragePermission asks for it, and
 * onRequestPermissionsResult runs the share again once it is granted. While resumed, an
 * accelerometer listener switches between the two landscape orientations or closes the screen, and
 * a local receiver shows push notifications as dialogs.
 */
package com.bratalix.boxinghub.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.selvabex.checkdconfig.hasNetworkConnection
import com.bratalix.boxinghub.R
import com.bratalix.boxinghub.config.PushListenerService
import com.bratalix.boxinghub.config.kInvalid
import com.bratalix.boxinghub.data.RequestManager
import com.bratalix.boxinghub.data.ScorecardPredictionModel
import com.bratalix.boxinghub.data.ScorecardResponseModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class ShareActivity : AppCompatActivity() {
    private var sensorManager: SensorManager? = null
    private var sensorEventListener: SensorEventListener? = null
    /**
     * Stays kInvalid only when there are no extras at all; it is used only as the analytics
     * parameter when sharing.
     */
    private var fight: Int = kInvalid
    private var scheduledRounds: Int = 0
    /**
     * Two placeholders, so first() (fighter A) and last() (fighter B) in setupView never hit an
     * empty list when the intent carries no ids.
     */
    private var fighterIds: ArrayList<Int> = ArrayList<Int>().apply {
        add(kInvalid)
        add(kInvalid)
    }
    /**
     * Same two-slot default for the names, which feed the title and the header row.
     */
    private var fighters: List<String> = ArrayList<String>().apply {
        add("")
        add("")
    }
    /**
     * Left empty, every round row shows "-" and both totals are 0.
     */
    private var scores: List<ScorecardPredictionModel> = ArrayList()

    /**
     * Only this screen's request code is handled; on a grant the share is retried with a null
     * view, which shareBtnPressed accepts.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareBtnPressed(null)
            } else {
                try {
                    Toast.makeText(this, getString(R.string.cannotsharescorecard_permissions), Toast.LENGTH_LONG).show()
                } catch(error: Error) {
                    error.printStackTrace()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, this::class.java.simpleName, null)
        // Without extras the field defaults stay and requestedOrientation is not set here. If
        // extras exist but a key is missing, Bundle.getInt gives 0 and getBoolean gives false, so
        // fight becomes 0 and the orientation is plain landscape.
        intent?.extras?.let {
            this.requestedOrientation = if (it.getBoolean(kReverseLandscapeKey)) ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            this.fight = it.getInt(kFightIdKey)
            it.getStringArrayList(kFightersKey)?.let {
                this.fighters = it
            }
            (it.getSerializable(kScoresKey) as? ScorecardResponseModel)?.scores?.let {
                this.scores = it
            }
            it.getIntegerArrayList(kFighterIdsKey)?.let {
                this.fighterIds = it
            }
            // A value of 0 skips the round loop, so only the header and total rows are drawn.
            this.scheduledRounds = it.getInt(kScheduledRoundsKey)
        }

        setupView()
    }

    override fun onStart() {
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            statusBarColor = ContextCompat.getColor(this@ShareActivity, R.color.Grey)
        }
        super.onStart()
    }

    /**
     * Registered only between onResume and onPause, so dialogs appear only while this screen is in
     * the foreground.
     */
    private val notificationReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.extras?.let {
                val title = PushListenerService.getTitle(it)
                val message = PushListenerService.getMessage(it)
                AlertDialog.Builder(this@ShareActivity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh listener object is made on each resume; onPause unregisters it and nulls both
        // fields, so none outlives a pause.
        setupSensorListener()
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, IntentFilter(PushListenerService.ACTION_PUSH_NOTIFICATION))
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(sensorEventListener)
        sensorManager = null
        sensorEventListener = null
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
    }

    private fun setupView() {
        findViewById<TextView>(R.id.shareTitle).text = String.format(Locale.getDefault(), getString(R.string.v_format), fighters.first(), fighters.last())
        // Without a connection the image views keep whatever the layout gives them.
        if (this.hasNetworkConnection()) {
            Picasso.get().load(String.format(Locale.ENGLISH, RequestManager.kFighterImagesUri, fighterIds.first())).into(findViewById<ImageView>(R.id.fighterAImg))
            Picasso.get().load(String.format(Locale.ENGLISH, RequestManager.kFighterImagesUri, fighterIds.last())).into(findViewById<ImageView>(R.id.fighterBImg))
        }

        drawRound(getString(R.string.rounds), fighters.first().capitalize(), fighters.last().capitalize(), false, false, true)
        // Each round from 1 to scheduledRounds scans all scores for that round number. Entries
        // outside that range are ignored. If several entries share a round, each one adds to the
        // totals and the last one is displayed. Example: with 3 rounds and scores [10,9] for round
        // 1 and [9,10] for round 3, the rows read 10/9, -/-, 9/10 and the totals are 19/19.
        var validScoringRound = 1
        var totalA = 0
        var totalB = 0
        while (validScoringRound <= scheduledRounds) {
            var round = String.format(Locale.getDefault(), "%d", validScoringRound)
            var roundAPlayerScore = "-"
            var roundBPlayerScore = "-"
            scores.forEach { roundScore ->
                if (roundScore.round == validScoringRound) {
                    // A null score list counts as 0 for both fighters.
                    totalA += roundScore.score?.first() ?: 0
                    totalB += roundScore.score?.last() ?: 0
                    roundAPlayerScore = String.format(Locale.getDefault(), "%d", roundScore.score?.first() ?: 0)
                    roundBPlayerScore = String.format(Locale.getDefault(), "%d", roundScore.score?.last() ?: 0)
                }
            }

            drawRound(round, roundAPlayerScore, roundBPlayerScore, false, true, false)
            validScoringRound++
        }

        // Only the total row is both highlighted and bold; like the header, it takes double
        // weight.
        drawRound(getString(R.string.total), String.format(Locale.getDefault(), "%d", totalA), String.format(Locale.getDefault(), "%d", totalB), true, true, true)
    }

    private fun setupSensorListener() {
        sensorEventListener = object: SensorEventListener {
            override fun onAccuracyChanged(p0: Sensor?, p1: Int) { }

            override fun onSensorChanged(event: SensorEvent?) {
                event?.sensor?.let { sensor ->
                    if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
                        // Held upright closes the screen, otherwise follow the landscape side
                        if (abs(event.values[1]) > abs(event.values[0])) {
                            // values[0] is the x axis and values[1] the y axis, in m/s². For
                            // example, (0.5, 9.8) means the device is upright and the screen
                            // finishes. A flat device, such as (0.5, 0.8), passes the y test but
                            // not the 1 threshold, so nothing happens.
                            if (event.values[1] > 1 || event.values[1] < -1) {
                                finish()
                            }
                        } else {
                            // Example: (9.8, 0.3) requests landscape, and (-9.8, 0.3) requests
                            // reverse landscape. An x value between -1 and 1 leaves the
                            // orientation unchanged.
                            when {
                                event.values[0] > 1 -> {
                                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                }
                                event.values[0] < -1 -> {
                                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                                }
                            }
                        }
                    }
                }
            }
        }

        // If the safe cast yields null, no listener is registered.
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager?.registerListener(sensorEventListener, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * Rows are appended to roundStack in call order and it is never cleared here, so each call
     * adds a row. Both spans cover the whole string.
     */
    private fun drawRound(title: String, valueA: String, valueB: String, highlightValues: Boolean, boldValues: Boolean, big: Boolean) {
        // Inflated without a parent, so the root's XML layout params are not applied; that is why
        // layoutParams is set explicitly below.
        val roundRow = LayoutInflater.from(this).inflate(R.layout.roundstack_item, null)
        roundRow.findViewById<TextView>(R.id.titleLbl).text = title
        val aValueString = SpannableStringBuilder(valueA)
        val bValueString = SpannableStringBuilder(valueB)
        if (boldValues) {
            aValueString.setSpan(StyleSpan(Typeface.BOLD), 0, valueA.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            bValueString.setSpan(StyleSpan(Typeface.BOLD), 0, valueB.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (highlightValues) {
            aValueString.setSpan(ForegroundColorSpan(resources.getColor(R.color.OrangePeel)), 0, valueA.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            bValueString.setSpan(ForegroundColorSpan(resources.getColor(R.color.OrangePeel)), 0, valueB.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        roundRow.findViewById<TextView>(R.id.valueALbl).setText(aValueString, TextView.BufferType.SPANNABLE)
        roundRow.findViewById<TextView>(R.id.valueBLbl).setText(bValueString, TextView.BufferType.SPANNABLE)
        roundRow.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
            // Weights share roundStack's space, so each of the two rows with weight 2 gets twice
            // the space of a round row.
            weight = if (big) 2F else 1F
        }
        findViewById<LinearLayout>(R.id.roundStack).addView(roundRow)
    }

    private fun takeScreenShot(v: View): Bitmap? {
        v.isDrawingCacheEnabled = true
        v.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
        v.buildDrawingCache()
        if (v.drawingCache == null) {
            return null // Pre-condition
        }
        // The bitmap is copied before the cache is destroyed, because destroyDrawingCache releases
        // the cached bitmap.
        val b = Bitmap.createBitmap(v.drawingCache)
        v.isDrawingCacheEnabled = false
        v.destroyDrawingCache()
        return b
    }

    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestStoragePermission() {
        // The explanation dialog appears only when the system says a rationale should be shown;
        // its OK button then makes the same request as the other branch.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.additionalpermissionsrequired))
                    .setMessage(getString(R.string.permissions_rationale))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                    }.show()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
        }
    }

    fun closeBtnPressed(view: View) {
        finish()
    }
    /**
     * If the screenshot is null, the method returns silently. insertImage returns a content URI
     * string, or null on failure, in which case a toast is shown instead. Its title is the current
     * local timestamp.
     */
    fun shareBtnPressed(view: View?) {
        if (hasStoragePermission()) {
            val screenshotView = findViewById<LinearLayout>(R.id.shareHolder)
            val screenShot = takeScreenShot(screenshotView)
            screenShot?.let {
                val pathofBmp = MediaStore.Images.Media.insertImage(contentResolver, screenShot, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()), null)
                pathofBmp?.let {
                    FirebaseAnalytics.getInstance(this).logEvent("scorecard_shared", Bundle().apply {
                        putString("fight_id", fight.toString())
                    })
                    val bmpUri = Uri.parse(it)
                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        type = "image/png"
                        putExtra(Intent.EXTRA_STREAM, bmpUri)
                    }
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.shareyourscorecard)))
                } ?: try {
                    Toast.makeText(this, getString(R.string.cannotsharescorecard), Toast.LENGTH_LONG).show()
                } catch(error: Error) {
                    error.printStackTrace()
                }
            }
        } else {
            requestStoragePermission()
        }
    }

    companion object {
        /**
         * The extras keys the launching intent must use so that onCreate can read the values back.
         */
        const val kFightIdKey = "sharefightidkey"
        const val kFightersKey = "sharefighterskey"
        const val kFighterIdsKey = "sharefighteridskey"
        const val kReverseLandscapeKey = "reverselandscapekey"
        const val kScoresKey = "sharescoreskey"
        const val kScheduledRoundsKey = "sharescheduledroundskey"
        /**
         * Matched in onRequestPermissionsResult to recognise this screen's own permission request.
         */
        private const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 9999
    }
}
