/*
 * Tests how push tokens and campaign messages are handled through PushListenerService. campaign
 * builds an FCM message carrying Pinpoint campaign data that differs only in its title. alertsOn
 * lists the alert dialogs owned by one activity. The test first sends a token, then messages while
 * the main screen is in front, while it is paused, and while the share screen is up.
 */
package com.bratalix.boxinghub

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bratalix.boxinghub.activities.MainActivity
import com.bratalix.boxinghub.activities.ShareActivity
import com.bratalix.boxinghub.config.PushListenerService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** FCM hands the token and messages to PushListenerService, which passes them to Pinpoint. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Only the title changes between calls, so each dialog can be matched to the message that
     * raised it.
     */
    private fun campaign(title: String) = RemoteMessage.Builder("000000000000@fcm.googleapis.com").setData(mapOf(
        "pinpoint.campaign.campaign_id" to "c1", "pinpoint.campaign.treatment_id" to "0",
        "pinpoint.campaign.campaign_activity_id" to "a1", "pinpoint.notification.title" to title,
        "pinpoint.notification.body" to "The main event starts now")).build()

    /** Title and message of the alerts shown on this screen (other tests' screens may linger). */
    private fun alertsOn(screen: Activity): List<Pair<CharSequence?, CharSequence?>> {
        // Idling the main looper lets any dialog posted by the service appear before the list is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A dialog's context can be a wrapper around the activity, so wrappers are unwrapped until
        // an Activity is reached; the check stops there because an Activity is itself a
        // ContextWrapper.
        fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c
        return ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter { owner(it.context) === screen }
            .map { Pair(it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text, it.findViewById<TextView>(android.R.id.message)?.text) }
    }

    @Test
    fun tokenGoesToPinpointAndForegroundCampaignShowsADialog() {
        // pinpointManager is a static field, so it is reset to be built again for this test's
        // application.
        MainActivity.pinpointManager = null  // built again for this test's application
        val main = Screens.signedInMain()
        val service = Robolectric.setupService(PushListenerService::class.java)
        service.onNewToken("fcm-token-shell")
        assertEquals("fcm-token-shell", MainActivity.pinpointManager!!.notificationClient.deviceToken)

        service.onMessageReceived(campaign("Fight night"))
        val shown = listOf(Pair<CharSequence?, CharSequence?>("Fight night", "The main event starts now"))
        // Exactly one dialog, showing the title and body of the campaign.
        assertEquals(shown, alertsOn(main.get()))
        // Not shown while the main screen is paused; shown on the share screen in front.
        main.pause()
        service.onMessageReceived(campaign("Paused"))
        // Still only the first dialog, so the paused screen got nothing for "Paused".
        assertEquals(shown, alertsOn(main.get()))
        // The share screen needs a fight id, fighter names and ids, and the scheduled rounds to
        // start.
        val share = Robolectric.buildActivity(ShareActivity::class.java, Intent().putExtra(ShareActivity.kFightIdKey, 1011)
            .putStringArrayListExtra(ShareActivity.kFightersKey, arrayListOf("Hart", "Okafor"))
            .putIntegerArrayListExtra(ShareActivity.kFighterIdsKey, arrayListOf(1, 2))
            .putExtra(ShareActivity.kScheduledRoundsKey, 12)).setup()
        service.onMessageReceived(campaign("Round 7"))
        // The screen in front gets its own dialog for the new campaign.
        assertEquals(listOf(Pair<CharSequence?, CharSequence?>("Round 7", "The main event starts now")), alertsOn(share.get()))
        share.pause().stop().destroy()
        main.stop().destroy()
    }
}
