/*
 * Creates Flutter engines that run the mainFloat or mainOverlay entry point of
 * package:uncon/main.dart, all spawned from one shared FlutterEngineGroup that is built on the
 * first call. Both public methods follow the same order. They find the app bundle path and create
 * and run the engine with automatic plugin registration turned off. They then pass the engine to
 * AASClient and register the generated plugins explicitly.
 */
package com.sollenor.uncon.render_v3.helper

import android.content.Context
import com.sollenor.aas_client.AASClient
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineGroup
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister

object FlutterEngineHelper {

    /**
     * Built on the first getEngineGroup call from that call's context, and reused for every later
     * engine whatever context is passed.
     */
    private var engineGroup: FlutterEngineGroup? = null

    private
    fun getEngineGroup(context: Context): FlutterEngineGroup {
        if(engineGroup == null) {
            engineGroup = FlutterEngineGroup(context)
        }
        return engineGroup!!
    }

    fun getFloatEngine(context: Context): FlutterEngine {
        val flutterLoader = FlutterInjector.instance().flutterLoader()
        val dartEntrypoint = DartExecutor.DartEntrypoint(flutterLoader.findAppBundlePath(), "package:uncon/main.dart", "mainFloat")
        // Turning automatic registration off means registerGeneratedPlugins below is where plugins
        // get attached, after AASClient has the engine.
        val flutterEngine = getEngineGroup(context).createAndRunEngine(
            FlutterEngineGroup.Options(context)
            .setDartEntrypoint(dartEntrypoint)
            .setAutomaticallyRegisterPlugins(false))

        AASClient.addFlutterEngine(flutterEngine)
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine)
        return flutterEngine
    }

    fun getOverlayEngine(context: Context): FlutterEngine {
        val flutterLoader = FlutterInjector.instance().flutterLoader()
        val dartEntrypoint = DartExecutor.DartEntrypoint(flutterLoader.findAppBundlePath(), "package:uncon/main.dart", "mainOverlay")

        val flutterEngine = getEngineGroup(context).createAndRunEngine(
            FlutterEngineGroup.Options(context)
                .setDartEntrypoint(dartEntrypoint)
                .setAutomaticallyRegisterPlugins(false))

        AASClient.addFlutterEngine(flutterEngine)
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine)
        return flutterEngine
    }
}
