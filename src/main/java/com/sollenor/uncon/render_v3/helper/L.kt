package com.sollenor.uncon.render_v3.helper

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/**
 * Logs through android.util.Log and, once the plug-in has handed over the messenger, sends the same
 * line to the Dart side. Called from worker threads, so the send is posted to the main thread.
 */
object L {
    var binaryMessenger: BinaryMessenger? = null

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        send("D/$tag: $msg")
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
        send("E/$tag: $msg")
    }

    private fun send(line: String) {
        val messenger = binaryMessenger ?: return
        Handler(Looper.getMainLooper()).post {
            MethodChannel(messenger, "com.sollenor.uncon/log").invokeMethod("log", line)
        }
    }
}
