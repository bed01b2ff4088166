// Stand-in for Flutter's Android embedding host activity (not served here): only the members the app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/** Creates a FlutterEngine in onCreate and hands it to configureFlutterEngine; no Dart runs. */
open class FlutterActivity : Activity() {
    /** The engine whose dartExecutor.binaryMessenger plays the Dart side from outside. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
