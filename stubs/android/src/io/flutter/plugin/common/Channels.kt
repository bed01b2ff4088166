// Stand-in for Flutter's Android platform channels (not served here): only the members the app calls.
package io.flutter.plugin.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.FutureTask

/**
 * Holds the channels' handlers and lets a test or start program play the Dart side
 * (each call runs on the main thread and waits for it):
 * - invokeMethod(channel, method, arguments): calls the channel's handler; returns what it passed
 *   to result.success, [NotImplemented] if it called result.notImplemented, or [NoReply] if there
 *   is no handler or it did not answer at once.
 *   Arguments for call.argument(key) are a Map.
 * - listen(channel, arguments): starts the channel's stream; returns a live list of its events.
 * - cancel(channel, arguments): stops it.
 */
class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()

    object NoReply
    object NotImplemented

    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Any? = onMain {
        var reply: Any? = NoReply
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun notImplemented() {
                reply = NotImplemented
            }
        })
        reply
    }

    fun listen(channel: String, arguments: Any? = null): List<Any?> = onMain {
        val events = CopyOnWriteArrayList<Any?>()
        streamHandlers[channel]?.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }
        })
        events
    }

    fun cancel(channel: String, arguments: Any? = null) {
        onMain { streamHandlers[channel]?.onCancel(arguments) }
    }

    private fun <T> onMain(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(Callable { block() })
        Handler(Looper.getMainLooper()).post(task)
        return task.get()
    }
}

class MethodCall(val method: String, private val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.methodHandlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(args: Any?, events: EventSink?)
        fun onCancel(args: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
    }
}
