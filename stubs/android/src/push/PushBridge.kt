// Stand-in for the XtremePush SDK's Firebase bridge (not served here): only the members the app calls.
package push

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import ie.imobile.extremepush.api.model.Message
import pushsdk.XtremePush
import java.lang.ref.WeakReference

object PushBridge {
    /** Recorded in XtremePush.instance.calls as listOf("handleNewToken", token). */
    fun handleNewToken(context: Context, token: String?) = XtremePush.instance.record("handleNewToken", token)

    /** Hands the message's data (deeplink from its "deeplink" key) to the listener, on the main thread. */
    fun handleMessage(context: Context, message: RemoteMessage) {
        val data = HashMap(message.data)
        val push = Message(data, data["deeplink"])
        val deliver = Runnable { XtremePush.instance.listener?.onPushMessage(push, data, WeakReference(context)) }
        if (Looper.myLooper() == Looper.getMainLooper()) deliver.run() else Handler(Looper.getMainLooper()).post(deliver)
    }
}
