// Stand-in for Flutter's FlutterEngineGroup (host, not served): makes engines that run an entrypoint.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister

class FlutterEngineGroup(val context: Context) {

    class Options(val context: Context) {
        var dartEntrypoint: DartExecutor.DartEntrypoint? = null
            private set
        var automaticallyRegisterPlugins = true
            private set

        fun setDartEntrypoint(entrypoint: DartExecutor.DartEntrypoint) = apply { dartEntrypoint = entrypoint }

        fun setAutomaticallyRegisterPlugins(register: Boolean) = apply { automaticallyRegisterPlugins = register }
    }

    /**
     * Each call here makes a new, unshared engine, unlike Flutter, which spawns later engines from
     * the first.
     */
    fun createAndRunEngine(options: Options): FlutterEngine {
        val engine = FlutterEngine(options.context)
        if (options.automaticallyRegisterPlugins) GeneratedPluginRegister.registerGeneratedPlugins(engine)
        options.dartEntrypoint?.let { engine.dartExecutor.executeDartEntrypoint(it) }
        return engine
    }
}
