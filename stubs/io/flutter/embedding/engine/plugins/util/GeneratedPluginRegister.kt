// Stand-in for Flutter's GeneratedPluginRegister (host, not served): registers the app's generated
// plug-in list with an engine when the app has one.
package io.flutter.embedding.engine.plugins.util

import android.util.Log
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegister {
    @JvmStatic
    fun registerGeneratedPlugins(engine: FlutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                .getDeclaredMethod("registerWith", FlutterEngine::class.java)
                .invoke(null, engine)
        } catch (e: ClassNotFoundException) {
            Log.w("GeneratedPluginRegister", "no GeneratedPluginRegistrant: no plug-ins registered")
        }
    }
}
