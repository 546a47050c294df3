/*
 * Opens the plug-in's floating window through Host against a sample server. It checks the window's
 * position and size, its child order, the metrics and log sent to Dart, the pings the server
 * receives, and the audio played. It also checks that the overlay-permission screen is started
 * only while the permission is missing, and that decoding starts either way. Every Host made is
 * kept in hosts, so tearDown closes all of them and removes the audio listener even after a failed
 * assertion.
 */
package com.sollenor.uncon_harddecode

import android.net.Uri
import android.content.Intent
import android.view.WindowManager
import com.sollenor.example.Host
import com.sollenor.example.sampleServer
import com.sollenor.uncon.render_v3.view.FloatBorderView
import com.sollenor.uncon.render_v3.view.MonitorOverlayView
import com.sollenor.uncon.render_v3.view.VideoRenderView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import screenserver.ScreenServer
import java.util.concurrent.CopyOnWriteArrayList

/** Mirroring in the floating window, through the plug-in as a host attaches it, from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FloatingMirroringTest {
    private val audio = CopyOnWriteArrayList<ByteArray>()
    /**
     * Collects every buffer written to any AudioTrack; the list is safe to add to from other
     * threads.
     */
    private val audioListener = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> audio.add(bytes) }
    private val hosts = mutableListOf<Host>()

    private fun host() = Host(sampleServer()).also { hosts.add(it) }

    @After
    fun tearDown() {
        hosts.forEach { it.close() }
        ShadowAudioTrack.removeAudioDataListener(audioListener)
    }

    @Test
    fun mirrorsFromTheServerIntoTheFloatingWindow() {
        ShadowAudioTrack.addAudioDataListener(audioListener)
        val host = host()
        assertEquals("success", host.open().value)
        assertTrue(host.runUntil(20_000) { host.metrics() != null && audio.isNotEmpty() })

        val render = host.render!!
        val params = render.rootView.layoutParams as WindowManager.LayoutParams
        // The window sits at (100, 100) and is the 160x320 video plus 16 pixels in width and 54 in
        // height.
        assertEquals(listOf(100, 100, 160 + 16, 320 + 54), listOf(params.x, params.y, params.width, params.height))
        val children = (0 until render.rootView.childCount).map { render.rootView.getChildAt(it) }
        // FrameLayout children are drawn in order, so the border is at the bottom, then the video,
        // then the overlay on top.
        assertTrue(children[0] is FloatBorderView && children[1] is VideoRenderView && children[2] is MonitorOverlayView)
        val metrics = host.metrics()!!
        assertTrue(metrics["decodeTime"] is Double && metrics["encodeTime"] is Double && (metrics["networkDelay"] as Double) > 0)
        // The device name read from the server reaches the main engine's log channel as a
        // formatted log line.
        assertTrue(host.dart.any { (engine, channel, call) ->
            engine == "main" && channel == "com.sollenor.uncon/log" && call.arguments == "D/UnconRender: deviceName -> Screen server stand-in"
        })
        // At least one control message whose first byte is the ping type must reach the server.
        assertTrue(host.server.received.any { it[0].toInt() == ScreenServer.TYPE_PING })
        // 3840 bytes is one 20 ms packet of 48 kHz stereo 16-bit PCM (48000 × 0.02 × 2 × 2), so at
        // least one full packet was played.
        assertTrue(audio.sumOf { it.size } >= 3840)
    }

    @Test
    fun promptsForTheOverlayPermissionOnlyWhenMissingAndDecodesAnyway() {
        val host = host()
        host.open()
        assertTrue(host.runUntil(20_000) { host.render?.mediaDecoder != null })
        // Without the permission, exactly one activity is started: the overlay settings for this
        // package. It needs FLAG_ACTIVITY_NEW_TASK because it is started from outside an activity.
        val intent = host.started.single()
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", intent.action)
        assertEquals(Uri.parse("package:" + host.app.packageName), intent.data)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Once the permission is granted, a second Host starts nothing, and its decoder still
        // comes up.
        ShadowSettings.setCanDrawOverlays(true)
        val granted = host()
        granted.open()
        assertTrue(granted.runUntil(20_000) { granted.render?.mediaDecoder != null })
        assertTrue(granted.started.isEmpty())
    }
}
