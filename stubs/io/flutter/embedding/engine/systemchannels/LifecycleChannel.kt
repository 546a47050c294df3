// Stand-in for Flutter's LifecycleChannel (host, not served): tells the Dart side the app's state.
package io.flutter.embedding.engine.systemchannels

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall

class LifecycleChannel(private val messenger: BinaryMessenger) {
    fun appIsResumed() = messenger.send("flutter/lifecycle", MethodCall("AppLifecycleState.resumed", null))
}
