package com.sollenor.example

import android.app.Application
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import com.sollenor.uncon.render_v3.HardDecode3
import com.sollenor.uncon_harddecode.UnconHardDecodePlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurfaceView
import screenserver.ScreenServer
import java.time.Duration

/**
 * The host's part, and no more: the Flutter app that attaches the plug-in and plays its Dart side,
 * and what Android's compositor does where Robolectric draws nothing (a render view gets its surface
 * once it is on screen). Robolectric's fake decoders stand in for the device's codecs.
 */
class Host(val server: ScreenServer) {
    val app: Application = RuntimeEnvironment.getApplication()
    val engine = FlutterEngine(app)
    private val surfaced = mutableListOf<View>()

    init {
        for (type in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_RAW)) {
            ShadowMediaCodec.addDecoder(type, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
                output.put(input)
            })
        }
        UnconHardDecodePlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, engine))
    }

    val render get() = HardDecode3.getRender(server.port)

    /** The Dart side's call of open_float_window on the server's port. */
    fun open(vararg options: Pair<String, Any?>) =
        engine.dartExecutor.invokeFromDart("uncon_harddecode", "open_float_window", mapOf("port" to server.port, *options))

    /** Runs Android's main looper in 10 ms steps until [done] or [millis] have passed. */
    fun runUntil(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            giveSurface()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    private fun giveSurface() {
        val view = render?.videoRenderView?.surfaceViewOrTextureView ?: return
        if (!view.isAttachedToWindow || surfaced.any { it === view }) return
        surfaced.add(view)
        if (view is TextureView) {
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), view.width, view.height)
        } else if (view is SurfaceView) {
            val surface = Surface(SurfaceTexture(0))
            val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
                override fun getSurface() = surface
            }
            shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        }
    }
}
