package com.sollenor.example

import android.app.Application
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import com.sollenor.uncon.render_v3.HardDecode3
import com.sollenor.uncon.render_v3.activity.UnconRenderActivity
import com.sollenor.uncon_harddecode.UnconHardDecodePlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurfaceView
import screenserver.ScreenServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The stand-in server with the shipped samples: 320x640 H.264 and a PCM tone. */
fun sampleServer(audio: Boolean = true, control: Boolean = true, log: (String) -> Unit = {}) =
    ScreenServer(File("example/sample.h264"), 320, 640, audio, control, File("example/sample.pcm"), log = log).start()

/**
 * The host's part, and no more: the Flutter app that attaches the plug-in and plays its Dart side,
 * and what Android's compositor does where Robolectric draws nothing (a render view gets its surface
 * once it is on screen). Robolectric's fake decoders stand in for the device's codecs.
 */
class Host(val server: ScreenServer, print: Boolean = false) {
    val app: Application = RuntimeEnvironment.getApplication()
    val engine = FlutterEngine(app)
    private val surfaced = mutableListOf<View>()
    private val surfaces = mutableListOf<Surface>()

    /** Every call that reached an engine's Dart side: engine, channel, call. */
    val dart = CopyOnWriteArrayList<Triple<String, String, MethodCall>>()

    /** What the device's video decoder was fed, packet by packet. */
    val videoFed = CopyOnWriteArrayList<ByteArray>()

    /** Intents the app started; the host launches UnconRenderActivity's, as Android would. */
    val started = mutableListOf<Intent>()
    var activity: ActivityController<UnconRenderActivity>? = null

    init {
        DartExecutor.listener = { engine, channel, call ->
            dart.add(Triple(engine.name, channel, call))
            if (print) println("dart[${engine.name}] $channel: $call")
        }
        for (type in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_RAW)) {
            ShadowMediaCodec.addDecoder(type, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
                if (type == MediaFormat.MIMETYPE_VIDEO_AVC) videoFed.add(ByteArray(input.remaining()).also { input.duplicate().get(it) })
                output.put(input)
            })
        }
        UnconHardDecodePlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, engine))
    }

    val render get() = HardDecode3.getRender(server.port)

    /** The last updateMetrics from decoded frames (fps > 0) that reached the overlay engine's Dart side. */
    fun metrics() = dart.lastOrNull { (engine, channel, call) ->
        engine == "mainOverlay" && channel == "com.sollenor.uncon/monitor_overlay" && call.method == "updateMetrics" &&
            ((call.arguments as Map<*, *>)["fps"] as Int) > 0
    }?.third?.arguments as Map<*, *>?

    /** Closes the render, as the user's close would, then the server. */
    fun close() {
        render?.close()
        runUntil(50)
        server.close()
        DartExecutor.listener = null
    }

    /** The Dart side's call of open_float_window on the server's port. */
    fun open(vararg options: Pair<String, Any?>) =
        engine.dartExecutor.invokeFromDart("uncon_harddecode", "open_float_window", mapOf("port" to server.port, *options))

    /** Runs Android's main looper in 10 ms steps until [done] or [millis] have passed. */
    fun runUntil(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            launch()
            giveSurface()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /** The compositor destroys the render view's surface, as when the activity leaves the screen; runUntil gives a new one. */
    fun resurface() {
        surfaces.forEach { it.release() }
        surfaced.clear()
    }

    private fun launch() {
        val intent = shadowOf(app).nextStartedActivity ?: return
        started.add(intent)
        if (intent.component?.className == UnconRenderActivity::class.java.name) {
            activity = Robolectric.buildActivity(UnconRenderActivity::class.java, intent).setup()
        }
    }

    private fun giveSurface() {
        val view = render?.videoRenderView?.surfaceViewOrTextureView ?: return
        if (!view.isAttachedToWindow || surfaced.any { it === view }) return
        surfaced.add(view)
        if (view is TextureView) {
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), view.width, view.height)
        } else if (view is SurfaceView) {
            val surface = Surface(SurfaceTexture(0)).also { surfaces.add(it) }
            val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
                override fun getSurface() = surface
            }
            shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
        }
    }
}
