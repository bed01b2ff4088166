// Stand-in for the XtremePush push SDK (not served here): only the members the app calls.
package pushsdk

import android.app.Activity
import android.content.Context
import ie.imobile.extremepush.api.model.Message
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

interface PushListener {
    fun onPushMessage(message: Message?, map: HashMap<String, String>?, weakReference: WeakReference<Context>?)
}

/** Keeps every call in [calls] as listOf(name, arguments...) so a caller can see it. */
class XtremePush private constructor() {
    val calls = CopyOnWriteArrayList<List<Any?>>()
    /** The activity given to initialize, if it is a PushListener; pushes go to it. */
    var listener: PushListener? = null
        private set

    fun initialize(activity: Activity) {
        listener = activity as? PushListener
        record("initialize")
    }

    fun hitImpression(impression: String?) = record("hitImpression", impression)
    fun hitTag(tag: String?) = record("hitTag", tag)
    fun hitTagWithValue(tag: String?, value: String?) = record("hitTagWithValue", tag, value)
    fun hitEvent(event: String?) = record("hitEvent", event)
    fun hitEventWithValue(event: String?, value: String?) = record("hitEventWithValue", event, value)
    fun setUser(user: String?) = record("setUser", user)
    fun setTempUser(user: String?) = record("setTempUser", user)
    fun setSubscriptionFlag(flag: Boolean) = record("setSubscriptionFlag", flag)
    fun openInbox(activity: Activity) = record("openInbox")
    fun requestNotificationPermissions(activity: Activity) = record("requestNotificationPermissions")

    fun record(vararg call: Any?) {
        calls.add(call.toList())
    }

    companion object {
        val instance = XtremePush()
    }
}
