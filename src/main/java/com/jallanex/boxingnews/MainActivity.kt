/*
 * Hosts the Flutter UI and bridges deep links, push messages and the Firebase push token to Dart.
 * Links from launch intents, new intents, resumes and push messages all pass through handleLink,
 * which keeps only links containing "com.boxingnews". It stores the latest such link in
 * pendingLink for the "initialURL" method channel and pushes it to the URL event stream when Dart
 * is listening. configureFlutterEngine registers the method channels, initializes the push SDK,
 * opens two event streams and then requests the Firebase token. The token is cached in pushToken,
 * so a token stream listener that subscribes later still receives it.
 */
package com.jallanex.boxingnews

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import ie.imobile.extremepush.api.model.Message
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import push.PushBridge
import pushsdk.PushListener
import pushsdk.XtremePush
import java.lang.ref.WeakReference
import java.util.HashMap

/**
 * Implements PushListener so the push SDK can deliver messages to onPushMessage; the ActivityAware
 * callbacks do nothing.
 */
class MainActivity : FlutterActivity(), ActivityAware, PushListener {
    /**
     * Only assigned in handleLink and never cleared, so initialURL keeps returning the same link
     * until another accepted link replaces it.
     */
    private var pendingLink: String? = null
    private val logTag = "FLASHPICKS_TAG"
    private val urlChannelName = "com.bratalix.boxingnewsplus/URLChannel"
    private val pushTokenChannelName = "com.bratalix.boxingnewsplus/pushTokenChannel"
    /**
     * Set while Dart listens on the URL stream and cleared on cancel; while it is null, links are
     * only stored in pendingLink.
     */
    private var urlSink: EventSink? = null
    private var pushTokenSink: EventSink? = null
    /**
     * Stays null until the Firebase token request succeeds; until then getToken answers null.
     */
    private var pushToken: String? = null

    private var mainHandler: Handler? = null


    companion object


    /**
     * Checks sources in order: data string, data URI, VIEW action, then a "url" extra, and uses
     * only the first that matches. An empty data string stops the search without handling
     * anything, because the else-if chain skips the later branches.
     */
    fun handleDeepLink(intent: Intent?) {

        Log.d(logTag, "CHECK FOR DEEPLINK")
        if (intent?.getDataString() != null) {
            if (intent?.getDataString() != "") {
                handleLink(intent?.getDataString())
            }
        } else if (intent?.getData() != null) {
            handleLink(intent?.getData().toString())
        } else if (intent?.getAction() === Intent.ACTION_VIEW) {
            handleLink(intent?.getDataString())
        } else {
            // Reached only when the intent carries no data; forwards the string under the "url"
            // key if one is present.
            val extras = intent?.getExtras()
            if (extras != null) {
                for (key in extras.keySet()) {
                    if (key == "url") {
                        var url = extras.getString("url")
                        if (url != null) {
                            handleLink(url)
                        }
                    }
                }
            }
        }

        // Clear the activity's intent so the same link is not handled again
        val currentIntent = getIntent()
        // Clears the activity's stored intent, not the argument. onResume passes that stored
        // intent in again, so without this every resume would handle the same link again.
        currentIntent.setAction(null)
        currentIntent.setData(null)
        currentIntent.replaceExtras(Bundle())
        setIntent(currentIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onResume runs afterwards with this same intent, which has already been cleared by then.
        handleDeepLink(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    /**
     * Handles links from intents delivered to the activity while it is already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        handleDeepLink(intent)
    }


    /**
     * All channels below share the engine's binary messenger. Each method handler except the push
     * SDK one ignores unknown method names without sending any reply.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        val flavorMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "flavor")
        flavorMethodChannel.setMethodCallHandler { call, result ->
            if (call.method == "getFlavor") {
                result.success("prod")
            }
        }
        val initialURLMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "initialURL")
        initialURLMethodChannel.setMethodCallHandler { call, result ->
            if (call.method != "initialLink") {
                return@setMethodCallHandler
            }
            // Returns the last accepted link, or null if none has arrived.
            result.success(pendingLink)
        }
        val locationSettingsMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "locationSettings")
        locationSettingsMethodChannel.setMethodCallHandler { call, result ->
            if (call.method != "openSettings") {
                return@setMethodCallHandler
            }
            // Replies with null right after starting the settings screen, without waiting for the
            // user to return.
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
            result.success(null)
        }
        val pushTokenChannelMethodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "pushTokenMethodChannel")
        pushTokenChannelMethodChannel.setMethodCallHandler { call, result ->
            if (call.method != "getToken") {
                return@setMethodCallHandler
            }
            result.success(pushToken)
        }
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "ie.imobile.xtremepush/flutter")
        // Maps each Dart method to a push SDK call using its named arguments. Recognized calls
        // reply success(null) after the call returns. Unknown ones reply notImplemented and return
        // early, so no second reply is sent. onNewToken and setSubscription throw if their
        // argument is absent.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "hitImpression" -> XtremePush.instance.hitImpression(call.argument<String>("xpImpression"))
                "hitTag" -> XtremePush.instance.hitTag(call.argument<String>("xpTag"))
                "setUser" -> XtremePush.instance.setUser(call.argument<String>("xp_user_id"))
                "onNewToken" -> PushBridge.handleNewToken(this, call.argument<String>("token")!!)
                "hitEvent" -> XtremePush.instance.hitEvent(call.argument<String>("xpEvent"))
                "openInbox" -> XtremePush.instance.openInbox(this@MainActivity)
                "hitTagWithValue" -> XtremePush.instance.hitTagWithValue(call.argument<String>("xpTag"), call.argument<String>("xpTagValue"))
                "hitEventWithValue" -> XtremePush.instance.hitEventWithValue(call.argument<String>("xpRealtimeEvent"), call.argument<String>("xpRealtimeValue"))
                "requestNotificationPermissions" -> XtremePush.instance.requestNotificationPermissions(this@MainActivity)
                "setTempUser" -> XtremePush.instance.setTempUser(call.argument<String>("xp_temp_user_id"))
                "setSubscription" -> XtremePush.instance.setSubscriptionFlag(call.argument<Boolean>("subscription_flag")!!)
                else -> {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
            }
            result.success(null)
        }

        XtremePush.instance.initialize(this@MainActivity)

        // On subscription the handler stores the sink so handleLink can emit links; it does not
        // replay pendingLink, which Dart reads through initialURL instead.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, urlChannelName).setStreamHandler(
            object : StreamHandler {
                override fun onListen(args: Any?, events: EventSink?) {
                    Log.d(logTag, "Adding URL listener")
                    urlSink = events
                    //Initiate the handler
                    mainHandler = Handler(Looper.getMainLooper());
                }

                override fun onCancel(args: Any?) {
                    Log.w(logTag, "Cancelling listener")
                    mainHandler = null
                    urlSink = null
                }
            }
        )

        // On subscription the handler replays the cached token if one exists, so a listener that
        // attaches after the Firebase request has finished still receives it.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, pushTokenChannelName).setStreamHandler(
            object : StreamHandler {
                override fun onListen(args: Any?, events: EventSink?) {
                    Log.d(logTag, "Adding push token listener")
                    pushTokenSink = events
                    //Initiate the handler
                    mainHandler = Handler(Looper.getMainLooper())
                    if(pushToken != null) {
                        pushTokenSink?.success(pushToken)
                    }
                }

                override fun onCancel(args: Any?) {
                    Log.w(logTag, "Cancelling listener")
                    // mainHandler is shared by both streams, so cancelling either one clears it
                    // for both; pushTokenSink keeps its reference here.
                    mainHandler = null
                }
            }
        )

        val firebaseMessaging = FirebaseMessaging.getInstance()
        // The request completes asynchronously. On success the token goes to PushBridge, is cached
        // for getToken and for later subscribers, and is sent to any current token listener. A
        // failed request leaves pushToken null.
        firebaseMessaging.token.addOnCompleteListener {
            if (it.isSuccessful) {
                PushBridge.handleNewToken(this, it.result)
                pushToken = it.result
                pushTokenSink?.success(it.result)
            }
        }
    }

    /**
     * For example, a link containing "com.boxingnews" is stored and emitted. Any other link, or
     * null, is ignored and leaves pendingLink unchanged.
     */
    fun handleLink(link: String?) {
        if (link != null && link.contains("com.boxingnews")) {
            Log.d(logTag, link)
            pendingLink = link
            urlSink?.success(link)
            //Send data to Flutter
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {}

    /**
     * The two sources are checked independently. A message with both a "pinpoint" data entry and a
     * deeplink calls handleLink twice, and the deeplink, handled second, ends up in pendingLink if
     * both pass the filter.
     */
    override fun onPushMessage(message: Message?, map: HashMap<String, String>?, weakReference: WeakReference<Context>?) {
        if (message != null && message.data != null && message.data.containsKey("pinpoint")) {
            handleLink(message.data.get("pinpoint"))
        }

        if (message?.deeplink != null) {
            handleLink(message.deeplink)
        }

    }
}
