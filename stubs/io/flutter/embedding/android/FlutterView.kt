// Stand-in for Flutter's FlutterView and FlutterTextureView (host, not served): a layout that shows
// an engine's output on its texture view. Nothing is drawn here; the engine is kept in the private
// field flutterEngine, as the real view does.
package io.flutter.embedding.android

import android.content.Context
import android.view.TextureView
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

class FlutterTextureView(context: Context) : TextureView(context)

open class FlutterView(context: Context, flutterTextureView: FlutterTextureView) : FrameLayout(context) {
    private var flutterEngine: FlutterEngine? = null

    init {
        addView(flutterTextureView)
    }

    fun attachToFlutterEngine(flutterEngine: FlutterEngine) {
        this.flutterEngine = flutterEngine
    }

    fun detachFromFlutterEngine() {
        flutterEngine = null
    }
}
