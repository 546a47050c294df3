// Stand-in for the Flutter engine's BinaryMessenger (the engine is the plug-in's host and is not served).
// It routes method calls by channel name between the Kotlin handlers and the Dart side that a test or
// the example host plays.
package io.flutter.plugin.common

interface BinaryMessenger {
    /** Kotlin side: [handler] answers the calls that Dart sends on [channel]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Kotlin to Dart: [call] reaches the Dart side's listener for [channel]. */
    fun send(channel: String, call: MethodCall)
}
