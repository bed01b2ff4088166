/*
 * Drives ShareActivity through Robolectric. The first test scores a round in the scoring pager and
 * fakes accelerometer tilts so that MainActivity starts ShareActivity. It then checks the
 * orientation, the scorecard table and the share flow that needs the storage permission, and that
 * the screen closes when held upright. The second test builds the share intent by hand to check
 * which rounds are listed and how they are totalled. Two helpers serve both tests: one flattens
 * roundStack's rows into strings, and one finds a view by its exact label.
 */
package com.bratalix.boxinghub

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bratalix.boxinghub.ScoringTest.Companion.text
import com.bratalix.boxinghub.activities.ShareActivity
import com.bratalix.boxinghub.data.ScorecardPredictionModel
import com.bratalix.boxinghub.data.ScorecardResponseModel
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * Destroys every controller collected in TabsSupport.opened after each test, so activities
     * left from one test do not react to the next one.
     */
    @After fun close() = TabsSupport.close()

    /**
     * Sends one accelerometer reading (x, y, z=0) with a fixed timestamp to every listener on this
     * SensorManager. (0, 9.8) puts gravity along the y axis, as for a phone held upright; (9.8, 0)
     * puts it along x, as for a phone on its side. getDefaultSensor must find an accelerometer,
     * which is why the share screen adds one before use.
     */
    private fun tilt(sm: SensorManager, x: Float, y: Float) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(x, y, 0f)).setTimestamp(1).build())

    /**
     * Each child of roundStack becomes "title valueA valueB" with single spaces, for example the
     * header "Rounds Hart Okafor" or an unscored round "2 - -".
     */
    private fun rows(share: ShareActivity): List<String> {
        val stack = share.findViewById<LinearLayout>(R.id.roundStack)
        return (0 until stack.childCount).map { val r = stack.getChildAt(it); text(r, R.id.titleLbl) + " " + text(r, R.id.valueALbl) + " " + text(r, R.id.valueBLbl) }
    }

    /**
     * Depth-first search in child-index order for a TextView whose text equals label exactly. It
     * returns null when none matches. mapNotNull visits every child before firstOrNull picks the
     * earliest match.
     */
    private fun button(v: View, label: String): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { button(g.getChildAt(it), label) }.firstOrNull() }

    @Test
    fun tiltOpensFullScorecardThatSharesAndClosesUpright() {
        val main = ScoringTest.openScoring(1012).get()
        val pager = ScoringTest.scoring(main)!!.requireView().findViewById<ViewPager2>(R.id.scoringPagerView)
        // Lowering fighter B on the first page and then locking it in produces the "1 10 9" row
        // asserted below.
        ScoringTest.tap(ScoringTest.page(pager, 0).findViewById(R.id.fighterBBtnDown))
        ScoringTest.lockIn(pager, 0)
        val sm = main.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Upright and then sideways is the gesture after which MainActivity is expected to start
        // ShareActivity with the scored data.
        tilt(sm, 0f, 9.8f)
        tilt(sm, 9.8f, 0f)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, intent.component?.className)

        // Only create() runs here, so an accelerometer can be added to this activity's
        // SensorManager before start(), resume() and visible(). The closing tilt at the end needs
        // that sensor.
        val controller = Robolectric.buildActivity(ShareActivity::class.java, intent).create()
        val share = controller.get()
        val ssm = share.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(ssm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        controller.start().resume().visible()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, share.requestedOrientation)
        assertEquals("Hart v Okafor", text(share.window.decorView, R.id.shareTitle))
        val table = rows(share)
        // 14 rows means a header, 12 round rows and a Total row. Round 2 and later have no score
        // and show dashes.
        assertEquals(14, table.size)
        assertEquals(listOf("Rounds Hart Okafor", "1 10 9", "2 - -"), table.subList(0, 3))
        assertEquals("Total 10 9", table.last())

        // Share without the storage permission: asked for it, denial explained
        val shareBtn = button(share.window.decorView, share.getString(R.string.scoring_share))!!
        shareBtn.performClick()
        // Without the grant, the click only launches the permission request. The test then answers
        // the request itself by passing DENIED to onRequestPermissionsResult, and that answer
        // produces the toast.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(share).nextStartedActivity.action)
        val request = shadowOf(share).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        share.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(share.getString(R.string.cannotsharescorecard_permissions), ShadowToast.getTextOfLatestToast())

        // With it: the screenshot is saved and offered to the chooser
        shadowOf(share.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shareBtn.performClick()
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT. That intent must carry a PNG
        // type and a stream Uri for the saved screenshot.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        assertNotNull(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Tilting back to upright on the share screen finishes it.
        tilt(ssm, 0f, 9.8f)
        assertTrue(share.isFinishing)
    }

    @Test
    fun tableHasScheduledRoundsOnlyAndTheirTotals() {
        // This test builds ShareActivity directly, so Picasso's provider is set up here rather
        // than by a helper.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Scores exist for rounds 1, 3 and 5, but only 3 rounds are scheduled. Round 5 (10 8) is
        // dropped and round 2 shows dashes. The totals are 10+9=19 and 9+10=19.
        val scores = ScorecardResponseModel(1, mutableListOf(ScorecardPredictionModel(1, listOf(10, 9)),
            ScorecardPredictionModel(3, listOf(9, 10)), ScorecardPredictionModel(5, listOf(10, 8))), 2012)
        val intent = Intent(RuntimeEnvironment.getApplication(), ShareActivity::class.java)
            .putExtra(ShareActivity.kReverseLandscapeKey, true).putExtra(ShareActivity.kFightIdKey, 2012)
            .putExtra(ShareActivity.kScheduledRoundsKey, 3).putExtra(ShareActivity.kFightersKey, arrayListOf("lima", "tanaka"))
            .putExtra(ShareActivity.kFighterIdsKey, arrayListOf(21, 22)).putExtra(ShareActivity.kScoresKey, scores)
        val share = Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
        // With kReverseLandscapeKey set to true, the activity asks for reverse landscape instead
        // of landscape. Names passed in lower case are shown capitalised ("lima" becomes "Lima").
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, share.requestedOrientation)
        assertEquals(listOf("Rounds Lima Tanaka", "1 10 9", "2 - -", "3 9 10", "Total 19 19"), rows(share))
    }
}
