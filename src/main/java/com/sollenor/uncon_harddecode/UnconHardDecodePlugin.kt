/*
 * Exposes a Flutter method channel named "uncon_harddecode" that answers only "open_float_window",
 * turning the call's argument map into a ScrcpyConfig and starting HardDecode3 with the
 * application context. onAttachedToEngine must run first: it stores the context, assigns the
 * engine's binary messenger to L.binaryMessenger and registers the handler, which
 * onDetachedFromEngine removes.
 */
package com.sollenor.uncon_harddecode

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.sollenor.uncon.render_v3.HardDecode3
import com.sollenor.uncon.render_v3.foundation.ScrcpyConfig
import com.sollenor.uncon.render_v3.helper.L
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class UnconHardDecodePlugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
  private lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
  private var applicationContext: Context? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    this.flutterPluginBinding = flutterPluginBinding
    L.binaryMessenger = flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger
    applicationContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "uncon_harddecode")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if(call.method == "open_float_window"){
      // The cast is unchecked, so arguments that are not a map make this throw.
      val config = ScrcpyConfig.fromMap(call.arguments as Map<String, Any>)
      // Starting the settings activity does not block, so HardDecode3.start runs at once, whether
      // or not the permission has been granted yet.
      checkIfCanDrawOverlays()
      HardDecode3.start(applicationContext!!, config)
      result.success("success")
    }
    else{
      // Any other method name is reported to Dart as not implemented.
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  // Opens the system settings page to grant the overlay permission when it is missing.
  private fun checkIfCanDrawOverlays() {
    // The overlay permission is granted at run time from API 23 (M) on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.canDrawOverlays(applicationContext)){
        val intent = Intent(
          "android.settings.action.MANAGE_OVERLAY_PERMISSION",
          Uri.parse("package:" + applicationContext?.packageName)
        )
        // An activity started from an application context, not an activity, needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext?.startActivity(intent)
      }
    }
  }
}
