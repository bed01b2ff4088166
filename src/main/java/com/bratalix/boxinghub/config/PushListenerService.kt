/*
 * Receives Firebase Cloud Messaging events and hands them to Pinpoint: each new token is
 * registered with the notification client, and each incoming message goes to handleCampaignPush.
 * When Pinpoint reports that the app is in the foreground, the title and body are rebroadcast
 * locally under the push-notification action. The companion's getters let a receiver read them
 * back from that intent's extras. Both paths get the PinpointManager from MainActivity and skip
 * the Pinpoint calls if it is null.
 */
package com.bratalix.boxinghub.config

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationClient
import com.amazonaws.mobileconnectors.pinpoint.targeting.notification.NotificationDetails
import com.bratalix.boxinghub.activities.MainActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.HashMap

class PushListenerService : FirebaseMessagingService() {

    companion object {
        val TAG = PushListenerService::class.java.simpleName

        const val INTENT_SNS_NOTIFICATION_TITLE = "title"
        const val INTENT_SNS_NOTIFICATION_MSG = "message"
        const val ACTION_PUSH_NOTIFICATION = "push-notification"

        /**
         * Bundle.getString returns the default for a missing key and for a stored null, so a title
         * that broadcast sent as null reads as "-".
         */
        fun getTitle(data: Bundle): String {
            return data.getString(INTENT_SNS_NOTIFICATION_TITLE, "-")
        }

        fun getMessage(data: Bundle): String {
            return data.getString(INTENT_SNS_NOTIFICATION_MSG, "-")
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val pinpointManager = MainActivity.getPinpointManager(applicationContext)
        pinpointManager?.notificationClient?.registerDeviceToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "Message: ${remoteMessage.data}")

        val pinpointManager = MainActivity.getPinpointManager(applicationContext)
        // The intent action set here is the one a tapped notification fires. The result is null
        // when there is no manager or client, which matches neither branch below.
        val pushResult = pinpointManager?.notificationClient?.handleCampaignPush(
            NotificationDetails.builder()
                .from(remoteMessage.from)
                .mapData(remoteMessage.data)
                .intentAction("com.amazonaws.intent.fcm.NOTIFICATION_OPEN")
                .build()
        )

        if (NotificationClient.CampaignPushResult.NOT_HANDLED == pushResult) {
            // Not handled
        } else if (NotificationClient.CampaignPushResult.APP_IN_FOREGROUND == pushResult) {
            try {
                // Reads the Pinpoint title and body keys from a copy of the data map; a missing
                // key yields null rather than throwing.
                val extras = HashMap(remoteMessage.data)
                broadcast(extras["pinpoint.notification.title"], extras["pinpoint.notification.body"])
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun broadcast(title: String?, message: String?) {
        val intent = Intent(ACTION_PUSH_NOTIFICATION)
        intent.putExtra(INTENT_SNS_NOTIFICATION_TITLE, title)
        intent.putExtra(INTENT_SNS_NOTIFICATION_MSG, message)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
