// Stand-in for Flutter's FlutterInjector (host, not served): hands out the one FlutterLoader.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader() = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance() = instance
    }
}
