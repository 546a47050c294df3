/*
 * Runs UnconRenderActivity through Robolectric's lifecycle against a sample server through Host,
 * and checks layout, decoder handover and shutdown. open() records the Host for tearDown and waits
 * until the activity exists, a decoder is set and more than two packets were fed. The tests cover
 * fitting the video to the 320x470 display, and pause and resume with a new decoder that is fed
 * the saved config and key frame first. They also cover the floating border's fullscreen call,
 * rotation, and an activity started with no port or a bad port.
 */
package com.sollenor.uncon.render_v3.activity

import android.content.Intent
import android.view.Gravity
import android.widget.FrameLayout
import com.sollenor.example.Host
import com.sollenor.example.sampleServer
import com.sollenor.uncon.render_v3.view.MonitorOverlayView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** UnconRenderActivity, started by the plug-in and launched as Android would (Robolectric's display: 320x470). */
@RunWith(RobolectricTestRunner::class)
class FullScreenTest {
    private var host: Host? = null

    private fun open(vararg options: Pair<String, Any?>) = Host(sampleServer()).also {
        host = it
        it.open(*options)
        assertTrue(it.runUntil(20_000) { it.activity != null && it.render?.mediaDecoder != null && it.videoFed.size > 2 })
    }

    /**
     * The activity's content root holds one FrameLayout: the video view first, then the overlay or
     * metrics view.
     */
    private fun content(host: Host) = host.activity!!.get().findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout

    @After
    fun tearDown() {
        host?.close()
    }

    @Test
    fun fullScreenShowsTheFittedVideoWithMetricsAndPausesResumesAndCloses() {
        val host = open("fullscreen" to true, "enableDashboard" to true)
        assertTrue(host.runUntil(10_000) { host.metrics() != null })
        val render = host.render!!
        val layout = content(host)
        assertSame(render.videoRenderView, layout.getChildAt(0))
        assertTrue(layout.getChildAt(1) is MonitorOverlayView)
        val params = render.videoRenderView!!.layoutParams as FrameLayout.LayoutParams
        // The video is half as wide as it is high. Fitted to 320x470 it is bound by height: 470
        // high, 470 / 2 = 235 wide, and centered.
        assertEquals(listOf(235, 470, Gravity.CENTER), listOf(params.width, params.height, params.gravity))

        // paused with the surface kept (another window in front), then off the screen (surface destroyed)
        for (offScreen in listOf(false, true)) {
            // Each pass must end with a different decoder, so the one in use is kept before
            // pausing.
            val decoder = render.mediaDecoder!!
            host.activity!!.pause()
            assertTrue(decoder.isStopped)
            // After pause, the render holds the same last key frame as the stopped decoder; this
            // is what resume replays.
            assertArrayEquals(decoder.lastIFramePacket, render.lastIFramePacket)
            val fed = host.videoFed.size
            // For the off-screen pass, resurface is called between stop and start, before resume.
            if (offScreen) host.activity!!.stop().also { host.resurface() }.start()
            host.activity!!.resume()
            assertTrue(host.runUntil(10_000) { render.mediaDecoder !== decoder && host.videoFed.size > fed + 2 })
            // The first two packets after resume are the saved config and then the saved key
            // frame. An H.264 decoder needs both before it can show a picture without waiting for
            // the next key frame.
            assertArrayEquals(render.configPacket, host.videoFed[fed])
            assertArrayEquals(render.lastIFramePacket, host.videoFed[fed + 1])
        }

        host.activity!!.pause().stop().destroy()
        // Destroy must close the video, audio and control connections and leave the decoder
        // stopped.
        assertTrue(render.video!!.isClosed && render.audio!!.isClosed && render.control!!.isClosed)
        assertTrue(render.mediaDecoder!!.isStopped)
    }

    @Test
    fun borderFullscreenMovesTheVideoToTheActivityAndFeedsTheSavedPacketsFirst() {
        // Runs once without and once with the dashboard. Each pass stores its Host in host, so
        // tearDown still closes it if an assertion fails.
        for (dashboard in listOf(false, true)) {
            val host = Host(sampleServer()).also { host = it }
            host.open("enableDashboard" to dashboard)
            assertTrue(host.runUntil(20_000) { host.metrics() != null })
            val render = host.render!!
            val border = render.rootView.getChildAt(0) as com.sollenor.uncon.render_v3.view.FloatBorderView
            border.engine!!.dartExecutor.invokeFromDart("com.sollenor.uncon/boarder", "fullscreen")
            val fed = host.videoFed.size
            assertTrue(host.runUntil(10_000) { host.activity != null && host.videoFed.size > fed + 2 })

            // After the switch, the floating root view is no longer attached to a window.
            assertFalse(render.rootView.isAttachedToWindow)
            assertArrayEquals(render.configPacket, host.videoFed[fed])
            assertArrayEquals(render.lastIFramePacket, host.videoFed[fed + 1])
            val layout = content(host)
            assertSame(render.videoRenderView, layout.getChildAt(0))
            // Without the dashboard this passes only if metricsView and the second child are the
            // same object, including both being null.
            assertSame(render.metricsView, layout.getChildAt(1))
            host.close()
        }
        // Each Host was already closed in the loop; clearing host stops tearDown from closing the
        // last one again.
        host = null
    }

    @Test
    fun rotationRefitsTheVideoToTheNewDisplay() {
        val host = open("fullscreen" to true)
        // "+land" turns Robolectric's display to 470x320, and configurationChange delivers it to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+land")
        host.activity!!.configurationChange()
        val params = host.render!!.videoRenderView!!.layoutParams
        // Still bound by height: 320 high and 320 / 2 = 160 wide.
        assertEquals(listOf(160, 320), listOf(params.width, params.height))
    }

    @Test
    fun aMissingOrUnknownPortFinishesTheActivity() {
        val app = RuntimeEnvironment.getApplication()
        // The first intent has no port extra. The second has port 1, which nothing in this test
        // opened. Both must leave the activity finishing right after setup.
        val intents = listOf(Intent(app, UnconRenderActivity::class.java), Intent(app, UnconRenderActivity::class.java).putExtra("port", 1))
        for (intent in intents) {
            assertTrue(Robolectric.buildActivity(UnconRenderActivity::class.java, intent).setup().get().isFinishing)
        }
    }
}
