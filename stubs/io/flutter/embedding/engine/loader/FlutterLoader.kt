// Stand-in for Flutter's FlutterLoader (host, not served): where the app's Dart bundle lies.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun findAppBundlePath() = "flutter_assets"
}
