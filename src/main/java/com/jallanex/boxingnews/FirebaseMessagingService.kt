/*
 * Forwards Firebase messaging callbacks, both new registration tokens and incoming messages, to
 * PushBridge, passing this service as the context.
 */
package com.jallanex.boxingnews

import com.google.firebase.messaging.RemoteMessage
import push.PushBridge

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        PushBridge.handleNewToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushBridge.handleMessage(this, message)
    }
}
