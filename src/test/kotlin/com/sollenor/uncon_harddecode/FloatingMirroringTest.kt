package com.sollenor.uncon_harddecode

import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import com.sollenor.example.Host
import com.sollenor.uncon.render_v3.HardDecode3
import com.sollenor.uncon.render_v3.view.FloatBorderView
import com.sollenor.uncon.render_v3.view.MonitorOverlayView
import com.sollenor.uncon.render_v3.view.VideoRenderView
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import screenserver.ScreenServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Mirroring in the floating window, through the plug-in as a host attaches it, from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FloatingMirroringTest {
    private val dart = CopyOnWriteArrayList<Triple<String, String, MethodCall>>()
    private val audio = CopyOnWriteArrayList<ByteArray>()
    private val audioListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> audio.add(bytes) }
    private val servers = mutableListOf<ScreenServer>()

    private fun host(): Host {
        DartExecutor.listener = { engine, channel, call -> dart.add(Triple(engine.name, channel, call)) }
        ShadowAudioTrack.addAudioDataListener(audioListener)
        val server = ScreenServer(File("example/sample.h264"), 320, 640, pcm = File("example/sample.pcm"), log = {})
        servers.add(server.start())
        return Host(server)
    }

    private fun metrics() = dart.firstOrNull { (engine, channel, call) ->
        engine == "mainOverlay" && channel == "com.sollenor.uncon/monitor_overlay" && call.method == "updateMetrics" &&
            ((call.arguments as Map<*, *>)["fps"] as Int) > 0
    }?.third?.arguments as Map<*, *>?

    @After
    fun tearDown() {
        servers.forEach { HardDecode3.getRender(it.port)?.close(); it.close() }
        ShadowAudioTrack.removeAudioDataListener(audioListener)
        DartExecutor.listener = null
    }

    @Test
    fun mirrorsFromTheServerIntoTheFloatingWindow() {
        val host = host()
        assertEquals("success", host.open().value)
        assertTrue(host.runUntil(20_000) { metrics() != null && audio.isNotEmpty() })

        val render = host.render!!
        val params = render.rootView.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(100, 100, 160 + 16, 320 + 54), listOf(params.x, params.y, params.width, params.height))
        val children = (0 until render.rootView.childCount).map { render.rootView.getChildAt(it) }
        assertTrue(children[0] is FloatBorderView && children[1] is VideoRenderView && children[2] is MonitorOverlayView)
        val m = metrics()!!
        assertTrue(m["decodeTime"] is Double && m["encodeTime"] is Double && (m["networkDelay"] as Double) > 0)
        assertTrue(dart.any { (engine, channel, call) ->
            engine == "main" && channel == "com.sollenor.uncon/log" && call.arguments == "D/UnconRender: deviceName -> Screen server stand-in"
        })
        assertTrue(servers[0].received.any { it[0].toInt() == ScreenServer.TYPE_PING })
        assertTrue(audio.sumOf { it.size } >= 3840)
    }

    @Test
    fun promptsForTheOverlayPermissionOnlyWhenMissingAndDecodesAnyway() {
        val host = host()
        host.open()
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", intent.action)
        assertEquals(Uri.parse("package:" + host.app.packageName), intent.data)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(host.runUntil(20_000) { host.render?.mediaDecoder != null })

        ShadowSettings.setCanDrawOverlays(true)
        val granted = host()
        granted.open()
        assertNull(shadowOf(host.app).nextStartedActivity)
        assertTrue(granted.runUntil(20_000) { granted.render?.mediaDecoder != null })
    }
}
