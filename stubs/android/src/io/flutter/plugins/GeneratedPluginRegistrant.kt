// Stand-in for Flutter's generated plugin registrant (not served here): no plugins, so it does nothing.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic fun registerWith(flutterEngine: FlutterEngine) {}
}
