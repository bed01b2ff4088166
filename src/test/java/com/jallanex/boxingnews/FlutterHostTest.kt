/*
 * Plays the Dart side of com.jallanex.boxingnews.MainActivity. It calls methods and listens to
 * channels on the activity's engine messenger. The first two tests check deep links from VIEW data
 * and "url" extras: they reach initialURL and the URL channel, and links that are not
 * com.boxingnews are dropped. They also check the flavor and location-settings calls. The last two
 * tests check that an FCM token reaches Dart and the SDK, and that each push-bridge method turns
 * into a call in XtremePush.instance.calls. A listen call returns a list that collects later
 * events until cancel.
 */
package com.jallanex.boxingnews

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.bratalix.boxinghub.TestSupport.waitFor
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pushsdk.XtremePush

/** Plays the Dart side of com.jallanex.boxingnews.MainActivity through the stand-in messenger. */
@RunWith(RobolectricTestRunner::class)
class FlutterHostTest {
    private val app = RuntimeEnvironment.getApplication()
    private val urlChannel = "com.bratalix.boxingnewsplus/URLChannel"
    /**
     * A single list of recorded SDK calls that can already hold entries from earlier tests. The
     * bridge test therefore compares only the entries added after it starts.
     */
    private val sdk = XtremePush.instance.calls

    private fun start(intent: Intent): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun dart(host: ActivityController<MainActivity>): BinaryMessenger = host.get().flutterEngine!!.dartExecutor.binaryMessenger
    /**
     * Asks the host for the link it currently holds as the initial one. Accepted new intents
     * replace it, as the tests show.
     */
    private fun initialLink(dart: BinaryMessenger) = dart.invokeMethod("initialURL", "initialLink")
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))
    private fun urlExtra(link: String) = Intent(app, MainActivity::class.java).putExtra("url", link)

    @Test
    fun linksAndChannelsReachDart() {
        val link = view("com.boxingnews://fight/7")
        // Resolving the VIEW intent proves the manifest routes the com.boxingnews scheme to this
        // MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        val host = start(link)
        val dart = dart(host)
        assertEquals("com.boxingnews://fight/7", initialLink(dart))
        val urls = dart.listen(urlChannel)
        // An accepted "url" extra both emits on the URL channel and becomes the new initial link.
        host.newIntent(urlExtra("com.boxingnews://news/3"))
        assertEquals(listOf("com.boxingnews://news/3"), urls)
        assertEquals("com.boxingnews://news/3", initialLink(dart))
        // After cancel, events stop reaching the list (it stays at one entry), but new links still
        // update initialLink.
        dart.cancel(urlChannel)
        host.newIntent(view("com.boxingnews://news/4"))
        assertEquals(1, urls.size)
        assertEquals("com.boxingnews://news/4", initialLink(dart))

        assertEquals("prod", dart.invokeMethod("flavor", "getFlavor"))
        dart.invokeMethod("locationSettings", "openSettings")
        // openSettings must start the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.get()).nextStartedActivity.action)
    }

    @Test
    fun handleDeepLinkOrderAndFilter() {
        // When an intent has both VIEW data and a "url" extra, the data ("a") is the link that
        // wins.
        val host = start(view("com.boxingnews://a").putExtra("url", "com.boxingnews://b"))
        val dart = dart(host)
        assertEquals("com.boxingnews://a", initialLink(dart))
        val urls = dart.listen(urlChannel)
        // None of what follows may emit or change the initial link. That covers a pause and
        // resume, a VIEW intent with empty data (its com.boxingnews extra is still ignored), and
        // https links, even ones whose path contains "boxing".
        host.pause().resume()
        host.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("")).putExtra("url", "com.boxingnews://c"))
        host.newIntent(view("https://example.com/boxing"))
        host.newIntent(urlExtra("https://example.com/com-boxing"))
        assertEquals(emptyList<Any?>(), urls)
        assertEquals("com.boxingnews://a", initialLink(dart))
    }

    @Test
    fun pushTokenReachesDart() {
        // No FCM server here: a token from an earlier registration, cached where the real
        // FirebaseMessaging keeps it (for this test's application), is what it answers.
        FirebaseApp.clearInstancesForTest()
        FirebaseInstanceId.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        val cache = app.getSharedPreferences("com.google.android.gms.appid", 0)
        // commit() writes synchronously, so the cached token is stored before the activity starts
        // and asks for one.
        cache.edit().putString("|T|000000000000|*", "{\"token\":\"fcm-1\",\"appVersion\":\"1\",\"timestamp\":${System.currentTimeMillis()}}").commit()
        try {
            val dart = dart(start(Intent(app, MainActivity::class.java)))
            // The token arrives asynchronously. waitFor keeps idling the main looper and polling
            // getToken until it returns fcm-1, and fails after 20 s.
            waitFor { dart.invokeMethod("pushTokenMethodChannel", "getToken") == "fcm-1" }
            assertEquals(listOf("handleNewToken", "fcm-1"), sdk.last())
            // The listener is attached after the token arrived, yet it still receives fcm-1, so
            // the host replays the latest token to new listeners.
            assertEquals(listOf("fcm-1"), dart.listen("com.bratalix.boxingnewsplus/pushTokenChannel"))
        } finally {
            cache.edit().clear().commit() // later tests in this JVM share Firebase's store
        }
    }

    @Test
    fun pushBridgeReachesSdkAndDart() {
        val dart = dart(start(Intent(app, MainActivity::class.java)))
        val urls = dart.listen(urlChannel)
        val from = sdk.size
        val channel = "ie.imobile.xtremepush/flutter"
        // Each handled call answers, so Dart's awaited future completes.
        fun xp(method: String, args: Map<String, Any>? = null) = assertEquals(method, null, dart.invokeMethod(channel, method, args))
        xp("hitImpression", mapOf("xpImpression" to "imp"))
        xp("hitTag", mapOf("xpTag" to "tag"))
        xp("hitTagWithValue", mapOf("xpTag" to "tag", "xpTagValue" to "v"))
        xp("hitEvent", mapOf("xpEvent" to "ev"))
        xp("hitEventWithValue", mapOf("xpRealtimeEvent" to "rt", "xpRealtimeValue" to "w"))
        xp("setUser", mapOf("xp_user_id" to "u1"))
        xp("setTempUser", mapOf("xp_temp_user_id" to "t1"))
        // The Dart name setSubscription is recorded as the SDK's setSubscriptionFlag in the
        // expected list below.
        xp("setSubscription", mapOf("subscription_flag" to true))
        xp("openInbox")
        xp("requestNotificationPermissions")
        xp("onNewToken", mapOf("token" to "dart-tok"))
        // A method the bridge does not handle answers NotImplemented instead of null.
        assertEquals(BinaryMessenger.NotImplemented, dart.invokeMethod(channel, "unknown"))
        // Tokens refreshed by the messaging service also go to the SDK's handleNewToken, after the
        // one Dart sent.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        service.onNewToken("svc-tok")
        assertEquals(listOf(listOf("hitImpression", "imp"), listOf("hitTag", "tag"), listOf("hitTagWithValue", "tag", "v"),
            listOf("hitEvent", "ev"), listOf("hitEventWithValue", "rt", "w"), listOf("setUser", "u1"), listOf("setTempUser", "t1"),
            listOf("setSubscriptionFlag", true), listOf("openInbox"), listOf("requestNotificationPermissions"),
            listOf("handleNewToken", "dart-tok"), listOf("handleNewToken", "svc-tok")), sdk.subList(from, sdk.size))

        // A message with both pinpoint and deeplink data emits both links, pinpoint first. The
        // deeplink then becomes the initial link. The https pinpoint in the next message is
        // dropped.
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com")
            .addData("pinpoint", "com.boxingnews://p/1").addData("deeplink", "com.boxingnews://d/2").build())
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("pinpoint", "https://example.com/p").build())
        assertEquals(listOf("com.boxingnews://p/1", "com.boxingnews://d/2"), urls)
        assertEquals("com.boxingnews://d/2", initialLink(dart))
    }
}
