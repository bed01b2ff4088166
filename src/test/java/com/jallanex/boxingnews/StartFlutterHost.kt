package com.jallanex.boxingnews

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.bratalix.boxinghub.TestSupport.waitFor
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pushsdk.XtremePush

/**
 * Start program (README), not part of the test run: opens a com.boxingnews link (-Dlink=...) the
 * way the system does, in MainActivity under Robolectric through the stand-in Flutter host, plays
 * Dart and prints what reaches it.
 */
@RunWith(RobolectricTestRunner::class)
class StartFlutterHost {
    @Test
    fun start() {
        val link = System.getProperty("link") ?: "com.boxingnews://news/1"
        val app = RuntimeEnvironment.getApplication()
        // A browser adds CATEGORY_BROWSABLE, so resolution only matches intent filters that
        // declare it.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        println("VIEW $link resolves to: $target")
        // The class is set explicitly so the host starts even if resolution printed null or
        // another activity.
        intent.setClassName(app, MainActivity::class.java.name)
        val host = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val dart = host.get().flutterEngine!!.dartExecutor.binaryMessenger
        println("Dart initialURL.initialLink -> ${dart.invokeMethod("initialURL", "initialLink")}")
        // Both listeners are attached before the new intent and the token fetch, so they capture
        // what those send.
        val urls = dart.listen("com.bratalix.boxingnewsplus/URLChannel")
        val tokens = dart.listen("com.bratalix.boxingnewsplus/pushTokenChannel")
        println("Dart flavor.getFlavor -> ${dart.invokeMethod("flavor", "getFlavor")}")
        host.newIntent(Intent(app, MainActivity::class.java).putExtra("url", link))
        println("Dart URL channel after a new intent with the link as \"url\" extra -> $urls")
        val task = FirebaseMessaging.getInstance().token
        // The token task completes off the main thread. waitFor idles the main looper while
        // polling and throws an AssertionError after 30 s.
        waitFor(30000) { task.isComplete }
        // One more idle lets callbacks posted when the task finished reach the host before the
        // token is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("FirebaseMessaging token -> " + if (task.isSuccessful) task.result else "none (${task.exception})")
        println("Dart pushTokenMethodChannel.getToken -> ${dart.invokeMethod("pushTokenMethodChannel", "getToken")}, token channel -> $tokens")
        println("Push SDK calls -> ${XtremePush.instance.calls}")
    }
}
