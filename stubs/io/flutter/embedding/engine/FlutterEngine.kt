// Stand-in for the Flutter engine (the plug-in's host, not served): its Dart side is played by a test
// or the example host through dartExecutor.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.LifecycleChannel

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
    val lifecycleChannel = LifecycleChannel(dartExecutor)
}
