// Stand-in for the phone's screen server (a program on the device, not to be had here). A loopback
// server with the same switches as the plug-in's config (audio, control): it accepts video, audio and
// control in that order, sends the H.264 Annex-B file and the PCM (s16le, 48 kHz, stereo) it is given
// as the packets that UnconRender, MediaDecoder and AudioDecoder read, reads every control message,
// answers each ping, and prints what it sent and received.
package screenserver

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ScreenServer(
    video: File,
    private val width: Int,
    private val height: Int,
    private val audio: Boolean = true,
    private val control: Boolean = true,
    private val pcm: File? = null,
    private val frameRate: Int = 30,
    port: Int = 0,
    private val log: (String) -> Unit = ::println,
) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val sockets = CopyOnWriteArrayList<Socket>()
    private val config: ByteArray
    private val frames = mutableListOf<Pair<Boolean, ByteArray>>()

    @Volatile
    private var closed = false

    val port: Int get() = server.localPort

    /** Every control message, as it arrived. */
    val received = CopyOnWriteArrayList<ByteArray>()

    @Volatile
    var videoPackets = 0
        private set

    @Volatile
    var audioPackets = 0
        private set

    init {
        // SPS and PPS make the config packet; a frame starts at a slice whose first_mb_in_slice is 0,
        // with the NAL units before it (SEI, repeated SPS and PPS); it is a key frame if it has an IDR.
        val params = ByteArrayOutputStream()
        val pending = ByteArrayOutputStream()
        var frame: ByteArrayOutputStream? = null
        var key = false
        fun endFrame() {
            frame?.let { frames.add(key to it.toByteArray()) }
            frame = null
        }
        for (nal in nalUnits(video.readBytes())) {
            val type = nal[0].toInt() and 0x1f
            when {
                (type == 7 || type == 8) && frames.isEmpty() && frame == null -> params.writeNal(nal)
                type in 1..5 && nal.size > 1 && nal[1].toInt() and 0x80 != 0 -> {
                    endFrame()
                    frame = ByteArrayOutputStream().apply { write(pending.toByteArray()); writeNal(nal) }
                    pending.reset()
                    key = type == 5
                }
                type in 1..5 -> frame?.writeNal(nal)
                else -> {
                    endFrame()
                    pending.writeNal(nal)
                }
            }
        }
        endFrame()
        config = params.toByteArray()
        require(config.isNotEmpty() && frames.isNotEmpty()) { "no SPS/PPS or no frames in $video" }
    }

    fun start(): ScreenServer {
        thread(isDaemon = true, name = "screen-server") { serve() }
        log("screen server: listening on 127.0.0.1:$port (audio=$audio, control=$control)")
        return this
    }

    override fun close() {
        closed = true
        server.close()
        sockets.forEach { it.close() }
        log("screen server: sent $videoPackets video and $audioPackets audio packets, received ${received.size} control messages")
    }

    private fun serve() = quietly {
        val videoSocket = accept()
        val audioSocket = if (audio) accept() else null
        val controlSocket = if (control) accept() else null
        log("screen server: connected video${if (audio) ", audio" else ""}${if (control) ", control" else ""}")
        thread(isDaemon = true, name = "screen-server video") { sendVideo(videoSocket) }
        audioSocket?.let { thread(isDaemon = true, name = "screen-server audio") { sendAudio(it) } }
        controlSocket?.let { thread(isDaemon = true, name = "screen-server control") { readControl(it) } }
    }

    private fun accept(): Socket = server.accept().also { sockets.add(it) }

    private fun sendVideo(socket: Socket) = quietly {
        val out = DataOutputStream(socket.getOutputStream().buffered())
        out.write(0)
        out.write(NAME.toByteArray().copyOf(64))
        out.writeInt(tag("h264"))
        out.writeInt(width)
        out.writeInt(height)
        out.writePacket(PACKET_FLAG_CONFIG, 0, config)
        log("screen server: video ${width}x$height h264, config packet of ${config.size} bytes")
        val start = System.nanoTime()
        var n = 0L
        while (!closed) {
            // Frames loop over the file, restarting after the last while pts keeps rising; a
            // device's server encodes its live screen instead.
            val (key, data) = frames[(n % frames.size).toInt()]
            val due = start + n * 1_000_000_000L / frameRate
            sleepUntil(due)
            // the encode delay goes out in units of 10 µs: MediaDecoder divides by 100 to get ms
            val delay = ((System.nanoTime() - due) / 10_000).toInt()
            val pts = n * 1_000_000L / frameRate
            out.writePacket(if (key) pts or PACKET_FLAG_KEY_FRAME else pts, delay, data)
            if (key) log("screen server: key frame at pts $pts, ${data.size} bytes")
            videoPackets++
            n++
        }
    }

    private fun sendAudio(socket: Socket) = quietly {
        val out = DataOutputStream(socket.getOutputStream().buffered())
        out.writeInt(tag("raw"))
        out.flush()
        // The audio is the given PCM file looped, not captured from a device.
        val samples = pcm?.readBytes()
        if (samples == null || samples.isEmpty()) {
            log("screen server: audio raw, no PCM given, no packets")
            return@quietly
        }
        log("screen server: audio raw, ${samples.size} bytes of PCM in 20 ms packets")
        val start = System.nanoTime()
        var n = 0L
        var offset = 0
        while (!closed) {
            sleepUntil(start + n * 20_000_000L)
            val size = minOf(AUDIO_PACKET, samples.size - offset)
            out.writeLong(n * 20_000)
            out.writeInt(0)
            out.writeInt(size)
            out.write(samples, offset, size)
            out.flush()
            offset = (offset + size) % samples.size
            audioPackets++
            n++
        }
    }

    private fun readControl(socket: Socket) = quietly {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        while (!closed) {
            val type = input.read()
            if (type < 0) break
            val size = when (type) {
                TYPE_TOUCH -> 32
                TYPE_KEY -> 14
                TYPE_POWER, TYPE_PING -> 2
                else -> {
                    log("screen server: control message of unknown type $type, closing control")
                    break
                }
            }
            val message = ByteArray(size)
            message[0] = type.toByte()
            input.readFully(message, 1, size - 1)
            // Control messages are only stored and logged here, never acted on, unlike a device's
            // server, which injects them.
            received.add(message)
            log("screen server: control ${describe(message)}")
            if (type == TYPE_PING) {
                out.write(ByteBuffer.allocate(8).putLong(System.nanoTime()).array())
                out.flush()
            }
        }
    }

    private fun quietly(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            if (!closed) log("screen server: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    companion object {
        const val NAME = "Screen server stand-in"
        const val TYPE_KEY = 0
        const val TYPE_TOUCH = 2
        const val TYPE_POWER = 10
        const val TYPE_PING = 18
        const val PACKET_FLAG_CONFIG = 1L shl 63
        const val PACKET_FLAG_KEY_FRAME = 1L shl 62
        private const val AUDIO_PACKET = 3840 // 20 ms of 48 kHz stereo s16le

        fun describe(m: ByteArray): String {
            val b = ByteBuffer.wrap(m)
            return when (m[0].toInt()) {
                TYPE_TOUCH -> "touch action=${m[1]} pointer=${b.getLong(2)} x=${b.getInt(10)} y=${b.getInt(14)} " +
                    "size=${b.getShort(18)}x${b.getShort(20)} pressure=${b.getShort(22)} buttons=${b.getInt(28)}"
                TYPE_KEY -> "key action=${m[1]} code=${b.getInt(2)}"
                TYPE_POWER -> "screen power mode=${m[1]}"
                else -> "ping"
            }
        }

        /** The NAL units of an Annex-B stream, without their start codes. */
        fun nalUnits(data: ByteArray): List<ByteArray> {
            val starts = mutableListOf<Int>()
            var i = 0
            while (i + 2 < data.size) {
                if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                    starts.add(i + 3)
                    i += 3
                } else i++
            }
            return starts.mapIndexed { n, s ->
                var end = if (n + 1 < starts.size) starts[n + 1] - 3 else data.size
                while (end > s && data[end - 1].toInt() == 0) end--
                data.copyOfRange(s, end)
            }
        }

        private fun tag(name: String) = name.fold(0) { id, c -> (id shl 8) or c.code }

        private fun ByteArrayOutputStream.writeNal(nal: ByteArray) {
            write(byteArrayOf(0, 0, 0, 1))
            write(nal)
        }

        private fun DataOutputStream.writePacket(ptsAndFlags: Long, delay: Int, data: ByteArray) {
            writeLong(ptsAndFlags)
            writeInt(delay)
            writeInt(data.size)
            write(data)
            flush()
        }

        private fun sleepUntil(nanos: Long) {
            val wait = nanos - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
        }

        /** Starts it on its own: port=, video=, size=WxH, pcm=, audio=false, control=false, frameRate= */
        @JvmStatic
        fun main(args: Array<String>) {
            val o = args.associate { it.substringBefore('=') to it.substringAfter('=') }
            val (w, h) = (o["size"] ?: "320x640").split('x').map(String::toInt)
            ScreenServer(
                File(o["video"] ?: "example/sample.h264"), w, h, o["audio"] != "false", o["control"] != "false",
                File(o["pcm"] ?: "example/sample.pcm"), o["frameRate"]?.toInt() ?: 30, o["port"]?.toInt() ?: 27183
            ).start()
            Thread.currentThread().join()
        }
    }
}
