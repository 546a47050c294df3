/*
 * Exercises the plug-in's control path against the sample server: each test opens the floating
 * window through a Host, acts as the user or the Dart side, then checks the raw messages the
 * server received. Messages are told apart by their first byte and read at fixed offsets, so a
 * change to the message layout fails here first.
 */
package com.sollenor.uncon.render_v3

import android.media.AudioTrack
import android.os.SystemClock
import android.view.MotionEvent
import com.sollenor.example.Host
import com.sollenor.example.sampleServer
import com.sollenor.uncon.render_v3.view.FloatBorderView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import screenserver.ScreenServer
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

/** Control jobs through the plug-in against the stand-in server, in the floating window (video view 160x320 for 320x640). */
@RunWith(RobolectricTestRunner::class)
class ControlTest {
    private var host: Host? = null

    /**
     * The audio and control flags shape what the server offers, while options are what the Dart
     * side passes; the host is stored before the wait so tearDown closes it even if the wait
     * fails.
     */
    private fun open(vararg options: Pair<String, Any?>, audio: Boolean = true, control: Boolean = true) =
        Host(sampleServer(audio, control)).also {
            host = it
            it.open(*options)
            assertTrue(it.runUntil(20_000) { it.render?.mediaDecoder != null })
        }

    /**
     * Keeps the server's received messages whose first byte equals type, in arrival order.
     */
    private fun received(host: Host, type: Int) = host.server.received.filter { it[0].toInt() == type }

    private fun border(host: Host) = host.render!!.rootView.getChildAt(0) as FloatBorderView

    @After
    fun tearDown() {
        host?.close()
    }

    @Test
    fun touchesOnTheVideoViewReachTheServerInOrderScaledToTheVideoSize() {
        val host = open()
        val view = host.render!!.videoRenderView!!
        val t = SystemClock.uptimeMillis()
        // The view is half the video size, so every point doubles: move i at x 10+i is expected at
        // 20+2i, and the up at 50,60 at 100,120.
        val moves = (1..20).map { Triple(MotionEvent.ACTION_MOVE, 10f + it, 20f) }
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 10f, 20f)) + moves + Triple(MotionEvent.ACTION_UP, 50f, 60f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        assertTrue(host.runUntil(5_000) { received(host, ScreenServer.TYPE_TOUCH).size == 22 })
        val touches = received(host, ScreenServer.TYPE_TOUCH).map { ByteBuffer.wrap(it) }
        // Byte 1 holds the action, numbered as MotionEvent numbers it (0 down, 2 move, 1 up), and
        // the ints at offsets 10 and 14 hold the position.
        assertEquals(
            listOf(listOf(0, 20, 40)) + (1..20).map { listOf(2, 20 + 2 * it, 40) } + listOf(listOf(1, 100, 120)),
            touches.map { listOf(it.get(1).toInt(), it.getInt(10), it.getInt(14)) }
        )
        // The shorts at 18 and 20 carry the size that the positions refer to: the video's 320x640,
        // not the view's 160x320.
        assertTrue(touches.all { it.getShort(18).toInt() == 320 && it.getShort(20).toInt() == 640 })
    }

    @Test
    fun aClosedControlSocketEndsTouchesAndPingsWithoutAnUncaughtException() {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Collects exceptions that escape any thread, which would otherwise not fail the test.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            val host = open()
            assertTrue(host.runUntil(5_000) { received(host, ScreenServer.TYPE_PING).isNotEmpty() })
            // A ping shows that the control connection was up before it is closed; the touches
            // that follow must then fail without an uncaught exception.
            host.render!!.control!!.close()
            val view = host.render!!.videoRenderView!!
            repeat(20) {
                val t = SystemClock.uptimeMillis()
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 20f, 0))
                host.runUntil(20)
            }
            host.runUntil(300)
        } finally {
            // Restored before the assertion, so a failure does not leave the handler installed.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertEquals(emptyList<Throwable>(), uncaught)
    }

    @Test
    fun borderButtonsSendKeyDownAndUpAndUnknownCallsAreNotImplemented() {
        val host = open()
        val dart = border(host).engine!!.dartExecutor
        for (button in listOf("button_home", "button_back", "button_menu")) {
            assertTrue(dart.invokeFromDart("com.sollenor.uncon/boarder", button).answered)
        }
        // An unknown button is answered notImplemented and sends nothing, so the count stays at
        // six: a down and an up for each of the three known buttons.
        assertFalse(dart.invokeFromDart("com.sollenor.uncon/boarder", "button_power").implemented)
        assertTrue(host.runUntil(5_000) { received(host, ScreenServer.TYPE_KEY).size == 6 })
        val keys = received(host, ScreenServer.TYPE_KEY).groupBy({ ByteBuffer.wrap(it).getInt(2) }, { it[1].toInt() })
        // Keyed by Android key code (home 3, back 4, and 187 for button_menu); each sends action 0
        // and then 1.
        assertEquals(mapOf(3 to listOf(0, 1), 4 to listOf(0, 1), 187 to listOf(0, 1)), keys)
        assertTrue(received(host, ScreenServer.TYPE_KEY).all { it.size == 14 })
    }

    @Test
    fun closeFromTheBorderEndsTheWindowTheDecodersAndTheSockets() {
        var track: AudioTrack? = null
        // Captures the AudioTrack the plug-in writes to, so that its state can be checked after
        // close.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { audioTrack, _, _ -> track = audioTrack }
        ShadowAudioTrack.addAudioDataListener(listener)
        val host = open()
        assertTrue(host.runUntil(10_000) { track != null })
        val render = host.render!!
        border(host).engine!!.dartExecutor.invokeFromDart("com.sollenor.uncon/boarder", "close")
        host.runUntil(100)
        // The listener is registered statically and would otherwise outlive this test.
        ShadowAudioTrack.removeAudioDataListener(listener)

        assertFalse(render.rootView.isAttachedToWindow)
        assertTrue(render.mediaDecoder!!.isStopped)
        assertTrue(render.video!!.isClosed && render.audio!!.isClosed && render.control!!.isClosed)
        // A released AudioTrack reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track!!.state)
    }

    @Test
    fun viewOnlyAndSilentModesMirrorWithoutThoseSockets() {
        val host = open("noControl" to true, "noAudio" to true, audio = false, control = false)
        val view = host.render!!.videoRenderView!!
        val t = SystemClock.uptimeMillis()
        // A touch with no control socket must not stop mirroring: metrics with fps above zero
        // still have to reach the overlay.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        assertTrue(host.runUntil(10_000) { host.metrics() != null })
        assertNull(host.render!!.control)
        assertNull(host.render!!.audio)
    }

    @Test
    fun turnScreenOffSendsScreenPowerOff() {
        val host = open("turnScreenOff" to true)
        assertTrue(host.runUntil(5_000) { received(host, ScreenServer.TYPE_POWER).isNotEmpty() })
        // The single power message is two bytes: its type, then 0 for off.
        assertEquals(listOf(10, 0), received(host, ScreenServer.TYPE_POWER).single().map { it.toInt() })
    }
}
