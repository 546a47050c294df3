// Stand-in for Flutter's DartExecutor (host, not served). No Dart VM runs here: the Dart side of each
// engine is played by a test or the example host, which calls Kotlin handlers through invokeFromDart
// and sees what Kotlin sends through the listener.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {

    class DartEntrypoint(
        val pathToBundle: String,
        val dartEntrypointLibrary: String?,
        val dartEntrypointFunctionName: String
    )

    /** What the Dart side got back from a Kotlin handler. */
    class Reply : MethodChannel.Result {
        var answered = false
        var implemented = true
        var value: Any? = null

        override fun success(result: Any?) {
            value = result
            answered = true
        }

        override fun notImplemented() {
            implemented = false
            answered = true
        }
    }

    private val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    var entrypoint: DartEntrypoint? = null
        private set

    val binaryMessenger: BinaryMessenger get() = this

    /** The entrypoint's function name, "main" for an engine that runs none. */
    val name: String get() = entrypoint?.dartEntrypointFunctionName ?: "main"

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        this.entrypoint = entrypoint
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall) {
        listener?.invoke(this, channel, call)
    }

    /** Dart to Kotlin: a channel without a handler answers notImplemented, as a missing plug-in does. */
    fun invokeFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    companion object {
        /** Sees every call that reaches any engine's Dart side. */
        @Volatile
        var listener: ((DartExecutor, String, MethodCall) -> Unit)? = null
    }
}
