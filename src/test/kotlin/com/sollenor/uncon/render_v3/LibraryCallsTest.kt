/*
 * Calls the asynchronous decoder and the helpers directly, without opening the floating window.
 * The async test reads the server's video stream itself and hands the codec and the stream to
 * MediaDecoderAsync. The other tests call the helpers on plain surfaces and numbers.
 */
package com.sollenor.uncon.render_v3

import android.graphics.PixelFormat
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.ImageReader
import android.media.MediaFormat
import android.os.Looper
import android.view.PixelCopy
import android.view.Surface
import com.sollenor.example.Host
import com.sollenor.example.sampleServer
import com.sollenor.uncon.render_v3.helper.ScrcpyHelper
import com.sollenor.uncon.render_v3.helper.SocketHelper
import com.sollenor.uncon.render_v3.helper.SurfaceCopyHelper
import com.sollenor.uncon.render_v3.helper.formatToSingleDecimal
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowView
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Library calls that nothing in the plug-in makes yet. */
@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {

    /**
     * Works like Host.runUntil but neither launches activities nor gives surfaces, and it checks
     * done before each step.
     */
    private fun runFor(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !done()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return done()
    }

    @Test
    fun mediaDecoderAsyncDecodesRecordsPausesResumesAndStops() {
        // the host's fake decoder records what it is fed; the plug-in is attached but not opened
        val host = Host(sampleServer(audio = false, control = false))
        val video = SocketHelper.connect(host.server.port)
        val input = video.getInputStream()
        // The opening byte, the name and the video header are consumed here, so the decoder starts
        // at the first packet; the header's size configures the codec.
        input.read()
        ScrcpyHelper.readName(input)
        val size = ScrcpyHelper.readVideoHeader(input).second
        // Robolectric's codec runs asynchronously only if a callback is set before configure (a device's
        // also takes one set after, as MediaDecoderAsync.start does): this one is replaced there.
        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        codec.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {}
            override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {}
            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {}
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
        })
        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size.width, size.height), Surface(SurfaceTexture(0)), null, 0)
        val file = File.createTempFile("async", ".mp4")
        // Threads that are alive before the decoder exists, used to find any thread it leaves
        // running after stop.
        val threads = Thread.getAllStackTraces().keys
        val decoder = MediaDecoderAsync(codec, input, file.path, RuntimeEnvironment.getApplication())
        val frames = CopyOnWriteArrayList<Long>()
        decoder.addFrameRenderCallback { frames.add(System.nanoTime()) }
        decoder.start()
        // More than five frame callbacks show that packets flow from the socket through the codec
        // to the surface.
        assertTrue(host.runUntil(10_000) { frames.size > 5 })
        // the Choreographer's frames release decoded buffers to the surface
        assertTrue(ShadowLog.getLogsForTag("MediaDecoderAsync").any { it.msg.matches(Regex("need render index -> \\d+.*")) })

        decoder.pause()
        // Frames already in flight may still render just after pause; 300 ms let them settle
        // before the count is taken.
        host.runUntil(300)
        val paused = frames.size
        host.runUntil(500)
        assertEquals(paused, frames.size)
        decoder.resume()
        assertTrue(host.runUntil(5_000) { frames.size > paused + 5 })

        decoder.stop()
        host.close()
        // Once the decoder is stopped and the server closed, the fake decoder must be fed nothing
        // more.
        val stopped = host.videoFed.size
        host.runUntil(300)
        assertEquals(stopped, host.videoFed.size)
        assertEquals(emptyList<String>(), (Thread.getAllStackTraces().keys - threads).filter { it.isAlive }.map { it.name })
        val recorded = file.readBytes()
        // The recording opens with the config packet and carries more than 1000 bytes of frames
        // after it.
        assertArrayEquals(decoder.configPacket, recorded.copyOf(decoder.configPacket!!.size))
        assertTrue(recorded.size > decoder.configPacket!!.size + 1000)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun copySurfaceCopiesOneSurfaceIntoAnotherAndReportsTheResult() {
        // Robolectric's PixelCopy reads a Surface only through real draw traversals and an ImageReader
        val source = ImageReader.newInstance(8, 8, PixelFormat.RGBA_8888, 2)
        val target = ImageReader.newInstance(8, 8, PixelFormat.RGBA_8888, 2)
        source.surface.unlockCanvasAndPost(source.surface.lockHardwareCanvas().apply { drawColor(Color.RED) })
        // -1 marks that no reply has come yet, since PixelCopy's results are zero or above.
        var result = -1
        ShadowView.setUseRealDrawTraversals(true)
        try {
            SurfaceCopyHelper.copySurface(source.surface, target.surface, 8, 8) { result = it }
            runFor(2_000) { result != -1 }
        } finally {
            // Real draw traversals are a static switch, turned off again so that other tests keep
            // Robolectric's default.
            ShadowView.setUseRealDrawTraversals(false)
        }
        assertEquals(PixelCopy.SUCCESS, result)
        // An 8-pixel-wide image in the target shows that the copy posted a frame there.
        assertEquals(8, target.acquireNextImage().width)
    }

    @Test
    fun formatToSingleDecimalRoundsToOneDecimal() {
        // Rounded to one decimal: 3.14159 gives 3.1, 2.46 gives 2.5, and 0.0 keeps its decimal.
        assertEquals(listOf("3.1", "2.5", "0.0"), listOf(3.14159, 2.46, 0.0).map { it.formatToSingleDecimal() })
    }
}
