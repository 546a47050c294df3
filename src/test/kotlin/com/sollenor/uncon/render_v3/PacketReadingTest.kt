/*
 * Feeds MediaDecoder, AudioDecoder and the ScrcpyHelper readers with hand-built byte streams
 * instead of a socket. Each packet is written as a long of flags and timestamp, an int delay, an
 * int length and the payload. Fake decoders record every input buffer, so each test compares what
 * reached the codec with what was written.
 */
package com.sollenor.uncon.render_v3

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Size
import android.view.Surface
import com.sollenor.uncon.render_v3.helper.MediaHelper
import com.sollenor.uncon.render_v3.helper.ScrcpyHelper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FilterInputStream
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The packet framing that video and audio decoding rest on. */
@RunWith(RobolectricTestRunner::class)
class PacketReadingTest {
    private val decoded = CopyOnWriteArrayList<ByteArray>()

    /**
     * Records each input buffer's bytes through a duplicate, which leaves the buffer's position
     * untouched, then passes them on to the output.
     */
    private fun fakeDecoder(type: String) = ShadowMediaCodec.addDecoder(type, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
        decoded.add(ByteArray(input.remaining()).also { input.duplicate().get(it) })
        output.put(input)
    })

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds and returns either way; the assertions that follow report a
        // timeout.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    @Test
    fun videoReaderKeepsConfigAndKeyPacketsRecordsAndStopsAtANegativeSize() {
        fakeDecoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        val config = byteArrayOf(0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2)
        val key = byteArrayOf(0, 0, 0, 1, 0x65, 3)
        val plain = byteArrayOf(0, 0, 0, 1, 0x41, 4)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            // The key packet ORs its flag into timestamp 33_333, as the stream packs flags and
            // time into one long.
            for ((flags, delay, data) in listOf(Triple(MediaDecoder.PACKET_FLAG_CONFIG, 0, config),
                Triple(MediaDecoder.PACKET_FLAG_KEY_FRAME or 33_333, 1_000, key), Triple(66_666L, 2_000, plain))) {
                writeLong(flags); writeInt(delay); writeInt(data.size); write(data)
            }
            // A negative length ends reading, so the key packet written after it must never reach
            // the codec.
            writeLong(100_000); writeInt(0); writeInt(-1)
            writeLong(MediaDecoder.PACKET_FLAG_KEY_FRAME or 133_333); writeInt(0); writeInt(plain.size); write(plain)
        }
        // a device decoder's output format, which the recording reads, has no frame rate
        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 640), Surface(SurfaceTexture(0)), null, 0)
        codec.start()
        val file = File.createTempFile("record", ".mp4")
        val decoder = MediaDecoder(codec, ByteArrayInputStream(bytes.toByteArray()), file.path, RuntimeEnvironment.getApplication(), true)
        val metrics = CopyOnWriteArrayList<Triple<Int, Double, Double>>()
        decoder.addMetricsCallback { fps, decodeTime, encodeDelay -> metrics.add(Triple(fps, decodeTime, encodeDelay)) }
        decoder.start()
        waitFor { metrics.isNotEmpty() }
        val fed = decoded.map { it.toList() }
        // Robolectric's codec does not end a dequeueOutputBuffer(-1) wait on stop as a device's does:
        // one more empty input ends it once the decoder is stopping.
        val stopping = thread { decoder.stop() }
        waitFor { decoder.isStopped }
        // Queued only after isStopped turns true, so the wake-up finds the decoder already
        // stopping.
        codec.queueInputBuffer(codec.dequeueInputBuffer(0), 0, 0, 0, 0)
        stopping.join()

        // Exactly the three packets before the negative length reach the codec, in order,
        // including the config packet.
        assertEquals(listOf(config, key, plain).map { it.toList() }, fed)
        assertArrayEquals(config, decoder.configPacket)
        // The key packet stays the last I-frame; the plain packet after it does not replace it.
        assertArrayEquals(key, decoder.lastIFramePacket)
        assertArrayEquals(config + key + plain, file.readBytes())
        // delays arrive in units of 10 µs: (0 + 1000 + 2000) / 3 / 100 ms
        assertEquals(10.0, metrics[0].third, 1e-9)
    }

    @Test
    fun theNameAndHeadersAreReadWholeWhenTheSocketSplitsThem() {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            // A 64-byte name padded with zeros, then the video codec id, width and height, then
            // the audio codec id, all big-endian.
            write("phone".toByteArray().copyOf(64)); writeInt(0x68323634); writeInt(1080); writeInt(2400); writeInt(0x6f707573)
        }
        val trickle = object : FilterInputStream(ByteArrayInputStream(bytes.toByteArray())) {
            // Returns at most 5 bytes per read, so a reader that expects one read to fill its
            // buffer gets a cut name or header.
            override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 5))
        }
        assertEquals("phone", ScrcpyHelper.readName(trickle))
        assertEquals(Pair(0x68323634, Size(1080, 2400)), ScrcpyHelper.readVideoHeader(trickle))
        assertEquals(0x6f707573, ScrcpyHelper.readAudioHeader(trickle))
    }

    @Test
    fun audioReaderSkipsInvalidLengthsAndPlaysTheRest() {
        fakeDecoder(MediaFormat.MIMETYPE_AUDIO_RAW)
        val played = CopyOnWriteArrayList<ByteArray>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.add(data) }
        ShadowAudioTrack.addAudioDataListener(listener)
        val pcm = ByteArray(16) { it.toByte() }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            // A zero length, then a length of 2,000,000 with no payload; both must be skipped
            // while the next header is still read in step.
            writeLong(0); writeInt(0); writeInt(0)
            writeLong(0); writeInt(0); writeInt(2_000_000)
            writeLong(20_000); writeInt(0); writeInt(pcm.size); write(pcm)
        }
        val connected = object : Socket() {
            // Reports itself connected though it never connects; the data comes from the stream
            // passed alongside it.
            override fun isConnected() = true
        }
        val audio = AudioDecoder(connected, ByteArrayInputStream(bytes.toByteArray()))
        audio.startAudioDecoding(MediaHelper.createAudioCodecV3(7496055)!!.apply { start() })
        waitFor { played.isNotEmpty() }
        audio.stopAudioDecoding()
        ShadowAudioTrack.removeAudioDataListener(listener)

        // Only the valid PCM packet reaches the codec, and the track plays it once, unchanged.
        assertEquals(listOf(pcm.toList()), decoded.map { it.toList() })
        assertArrayEquals(pcm, played.single())
    }
}
