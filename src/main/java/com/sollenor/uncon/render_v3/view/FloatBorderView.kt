/*
 * Hosts the floating border's Flutter UI and passes button events both ways over one method
 * channel. When the view is attached to a window, it gets its engine from
 * FlutterEngineHelper.getFloatEngine, attaches to it and marks it resumed. It then registers a
 * handler that turns each Dart method name into a call on the registered BorderActionCallback.
 * scaleStart and scaleEnd go the other way: each gives haptic feedback and then invokes Dart. The
 * channel only exists after onAttachedToWindow, so those two methods must be called after attach,
 * while the callback can be set at any time.
 */
package com.sollenor.uncon.render_v3.view

import android.annotation.SuppressLint
import android.content.Context
import android.view.HapticFeedbackConstants
import com.sollenor.uncon.render_v3.helper.FlutterEngineHelper
import io.flutter.embedding.android.FlutterTextureView
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

@SuppressLint("ViewConstructor")
class FloatBorderView(
    context: Context,
    textureView: FlutterTextureView
) : FlutterView(context, textureView) {

    /**
     * Null until addActionCallback runs; button calls are still answered with success, just with
     * no action taken.
     */
    private var borderCallback: BorderActionCallback? = null
    var engine: FlutterEngine? = null
    /**
     * Set in onAttachedToWindow, and each attach builds a new channel and handler on the current
     * engine.
     */
    lateinit var channel: MethodChannel

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        engine = FlutterEngineHelper.getFloatEngine(context)
        attachToFlutterEngine(engine!!)
        engine?.lifecycleChannel?.appIsResumed()
        if (engine != null) {
            channel = MethodChannel(
                engine!!.dartExecutor,
                "com.sollenor.uncon/boarder"
            )
            // Every known name replies success(null) after the callback, and unknown names reply
            // notImplemented.
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "button_home" -> {
                        borderCallback?.onHomeButton()  // Dart call me khi click Home button.
                        result.success(null)
                    }

                    "button_back" -> {
                        borderCallback?.onBackButton()
                        result.success(null)
                    }

                    "button_menu" -> {
                        borderCallback?.onMenuButton()
                        result.success(null)
                    }

                    "fullscreen" -> {
                        borderCallback?.onFullscreen()
                        result.success(null)
                    }

                    "close" -> {
                        borderCallback?.onClose()
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    fun scaleStart() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        channel.invokeMethod("scale_start", null)
    }

    fun scaleEnd() {
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        channel.invokeMethod("scale_end", null)
    }

    interface BorderActionCallback {
        fun onHomeButton()
        fun onBackButton()
        fun onMenuButton()
        fun onFullscreen()
        fun onClose()
    }

    /**
     * Only one callback is kept, so a later call replaces the earlier one.
     */
    fun addActionCallback(callback: BorderActionCallback) {
        borderCallback = callback
    }
}
