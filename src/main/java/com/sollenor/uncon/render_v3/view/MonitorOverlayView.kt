/*
 * Shows performance figures in a Flutter overlay. On attach, it binds to the engine from
 * FlutterEngineHelper.getOverlayEngine and marks it resumed, and on detach it releases that
 * engine. syncData sends fps and timing values to Dart as an updateMetrics call on the
 * monitor_overlay channel. It reads the attached engine from FlutterView's private field, so
 * nothing is sent while the view is detached.
 */
package com.sollenor.uncon.render_v3.view

import android.annotation.SuppressLint
import android.content.Context
import com.sollenor.uncon.render_v3.helper.FlutterEngineHelper
import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class MonitorOverlayView(
    context: Context,
    textureView: FlutterTextureView,
) : FlutterView(
        context,
        textureView,
    ) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val engine =
            FlutterEngineHelper.getOverlayEngine(
                context,
            )
        attachToFlutterEngine(engine)
        engine.lifecycleChannel.appIsResumed()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detachFromFlutterEngine()
    }

    /**
     * Gui so lieu len overlay; lay engine dang gan qua reflection tu FlutterView.
     */
    fun syncData(
        fps: Int,
        decodeTime: Double,
        encodeTime: Double,
        networkDelay: Double,
    ) {
        // Looks the field up on the direct superclass, so this relies on MonitorOverlayView
        // extending FlutterView directly.
        val field = javaClass.superclass.getDeclaredField("flutterEngine")
        field.isAccessible = true // cho phep truy cap bat chap private.
        // Đối tượng thật chưa dc khoi tao hoac da detach.
        field.get(this)?.also { engine ->
            // dong bo len monitor.
            val channel =
                MethodChannel(
                    (engine as FlutterEngine).dartExecutor,
                    "com.sollenor.uncon/monitor_overlay",
                )

            // Dart reads these keys by name, and the standard codec sends fps as an int and the
            // three times as doubles.
            val args =
                mapOf(
                    "fps" to fps,
                    "decodeTime" to decodeTime,
                    "encodeTime" to encodeTime,
                    "networkDelay" to networkDelay,
                )
            // Sends the call on the main thread, where platform channel messages are sent.
            CoroutineScope(Dispatchers.Main).launch {
                channel.invokeMethod("updateMetrics", args)
            }
        }
    }
}
