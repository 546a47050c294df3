/*
 * Decodes a stream of header-prefixed encoded video packets read from an InputStream with a
 * MediaCodec, and can also copy the packets into an MP4 file. start() launches a reader task and a
 * decode task. The reader parses each header, keeps the newest config and key-frame packets, and
 * pushes FrameData into a bounded queue. The decode task drains that queue, feeds the muxer and
 * the codec's input buffers, and starts an output thread that releases decoded buffers for display
 * and reports size changes. All loops share isRunning, which stop() clears before releasing the
 * codec, executors and muxer. Frame counts, decode times and encode delays are gathered under the
 * instance lock and reported once a second.
 */
package com.sollenor.uncon.render_v3

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.WindowManager
import com.sollenor.uncon.render_v3.helper.ScrcpyHelper
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * start() runs at most once per instance because isStart is never cleared, so a stopped instance
 * cannot be started again.
 */
class MediaDecoder(
    val mediaCodec: MediaCodec,
    private val inputStream: InputStream,
    private val outputFilePath: String?,
    context: Context,
    private val enableRecord: Boolean = false
) : Choreographer.FrameCallback {
    /**
     * Frames rendered since the last metrics report. The output thread increments it and the
     * metrics task reads and resets it, both under synchronized(this).
     */
    private var frameCount = 0
    /**
     * Holds at most 60 parsed packets between the reader and the decode loop.
     */
    private val decodeQueue: BlockingQueue<FrameData> = LinkedBlockingQueue(60)
    /**
     * One thread runs readDataFromSocket and the other runs decodeFrames. The output thread is a
     * separate Thread that decodeFrames joins before it returns.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Reused by every dequeueOutputBuffer call on the output thread. Its presentationTimeUs
     * carries the uptime stamp set in decodeFrames.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Indices of decoded buffers waiting for doFrame. It is filled only in the non-low-latency
     * path of processOutputBuffers.
     */
    private val outputBufferQueue = LinkedBlockingQueue<Int>()
    @Volatile
    private var isStart = false
    /**
     * Most indices held in outputBufferQueue before the oldest is released without rendering.
     */
    val OUTPUT_BUFFER_QUEUE_LIMIT = 2;
    /**
     * The reader sets it on each config packet. If it is already set when the reader starts, it
     * and lastIFramePacket are queued ahead of the stream.
     */
    var configPacket: ByteArray? = null // config packet (sps/pps etc)
    /**
     * BufferInfo reused for every muxer write, not for codec input.
     */
    val inputBuffer = MediaCodec.BufferInfo()
    /**
     * Replaced by the reader on every key-frame packet.
     */
    var lastIFramePacket: ByteArray? = null
    var ftn: Long = 0
    /**
     * Gives doFrame the default display's app vsync offset.
     */
    var windowManager: WindowManager
    /**
     * Cleared once by stop() and checked by every worker loop. The catch blocks log only while it
     * is still set, so errors thrown during shutdown stay silent.
     */
    private val isRunning = AtomicBoolean(true)
    var choreographerHandler: Handler? = null
    var choreographerHandlerThread: HandlerThread? = null
    var isStopped = false
    val TAG = "MediaDecoder"
    /**
     * readFully blocks until the requested bytes arrive and throws at end of stream, which ends
     * the reader loop through its catch.
     */
    val dataInputStream = DataInputStream(inputStream)
    /**
     * Chooses the output path. True releases buffers straight from the output thread; false queues
     * them for doFrame on the Choreographer thread created in start().
     */
    val lowLatency = true

    /**
     * Created in start() only when enableRecord is true. It stays null if creation fails, and the
     * ?. calls in writeSampleData then write nothing.
     */
    private var mediaMuxer: MediaMuxer? = null
    /**
     * Track returned by addTrack, or -1 while no track exists.
     */
    private var videoTrackIndex = -1
    /**
     * Set on the first config packet writeSampleData sees, even when mediaMuxer is null. Packets
     * before that are never written.
     */
    private var isMuxerStarted = false

    /**
     * Invoked on the output thread with the decoder's output width and height on each format
     * change.
     */
    private var sizeCallback: ((Int, Int) -> Unit)? = null
    /**
     * Invoked on fpsExecutor's thread once per report.
     */
    private var metricsCallback: ((fps: Int, decodeTime: Double, encodeDelay: Double) -> Unit)? = null

    /**
     * Per-frame latency in milliseconds, from the uptime stamp given to queueInputBuffer to the
     * dequeue of the output buffer.
     */
    private val decodeTimes = mutableListOf<Long>()
    /**
     * Raw delay field of each packet header, added by the reader.
     */
    private val encodeDelays = mutableListOf<Long>()
    private val fpsExecutor = Executors.newSingleThreadScheduledExecutor()


    // Packet flags for stream events
    companion object {
        // Bit 63 of the header's 64-bit pts field marks a config packet. As a Long it is negative,
        // so the tests compare the masked value with 0 rather than with > 0.
        val PACKET_FLAG_CONFIG: Long = 1L shl 63
        // Bit 62 marks a key frame. Both flag bits are cleared to get the pts.
        val PACKET_FLAG_KEY_FRAME: Long = 1L shl 62
    }

    /**
     * One packet queued for decoding. pts has the flag bits cleared, delay is the header's delay
     * field, and flag is a MediaCodec buffer flag (codec config, key frame or 0). The replayed
     * packets in readDataFromSocket take the default 0.
     */
    data class FrameData(
        val pts: Long,
        val delay: Int,
        val data: ByteArray,
        val flag: Int = 0 // Optional flag, defaults to 0
    )

    init {
        /**
         * Looked up once at construction, because doFrame reads its display on every callback.
         */
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Splits a config packet at its 4-byte 00 00 00 01 start codes and returns the first segment
     * as SPS and the second as PPS, each with its start code kept. Example: with start codes at 0
     * and 20 in a 28-byte array, SPS is bytes 0–19 and PPS is bytes 20–27; a third start code
     * would end PPS there. Returns null when a second start code is not found.
     */
    private fun extractSpsPps(data: ByteArray): Pair<ByteBuffer, ByteBuffer>? {
        val nalStartCode = byteArrayOf(0x00, 0x00, 0x00, 0x01)

        // Find the first NAL start code
        val firstIndex = data.indexOf(nalStartCode, 0)
        if (firstIndex == -1) return null

        // Find the second NAL start code (start of PPS)
        val ppsStartIndex = data.indexOf(nalStartCode, firstIndex + 4)
        if (ppsStartIndex == -1) return null

        // Find the third NAL start code or end of data
        val nextIndex = data.indexOf(nalStartCode, ppsStartIndex + 4)

        // Extract SPS: from first NAL start code to PPS start
        val spsData = data.copyOfRange(firstIndex, if (ppsStartIndex != -1) ppsStartIndex else data.size)

        // Extract PPS: from PPS start to next NAL start or end of data
        val ppsData = data.copyOfRange(ppsStartIndex, if (nextIndex != -1) nextIndex else data.size)

        return Pair(ByteBuffer.wrap(spsData), ByteBuffer.wrap(ppsData))
    }

    // Helper function to find a byte array within another byte array
    fun ByteArray.indexOf(pattern: ByteArray, startIndex: Int): Int {
        // Tries each start position from startIndex while index < size - pattern.size, copying a
        // slice at every step to compare it. Returns the first matching position, or -1.
        var index = startIndex
        val remaining = this.size - pattern.size

        while (index < remaining) {
            if (this.sliceArray(index until index + pattern.size).contentEquals(pattern)) {
                return index
            }
            index++
        }
        return -1
    }

    /**
     * In non-low-latency mode it starts a HandlerThread and posts the first frame callback on it,
     * so doFrame runs on that looper's Choreographer. The muxer is created before the tasks are
     * submitted because decodeFrames calls writeSampleData for every packet.
     */
    fun start() {
        if (isStart) return
        isStart = true
        if (!lowLatency) {
            choreographerHandlerThread = HandlerThread("Video - Choreographer", -1)
            choreographerHandlerThread?.let { handlerThread ->
                handlerThread.start()
                choreographerHandler = Handler(handlerThread.looper).apply {
                    post {
                        Choreographer.getInstance().postFrameCallback(this@MediaDecoder)
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= 23) {
            mediaCodec.setOnFrameRenderedListener({ _, _, _ -> }, null)
        }
        if (enableRecord) {
            try {
                // outputFilePath must be non-null when recording, or the !! throws here. An
                // IOException instead leaves mediaMuxer null.
                mediaMuxer = MediaMuxer(outputFilePath!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            } catch (e: IOException) {
                Log.e(TAG, "Failed to create MediaMuxer", e)
            }
        }
        // The decode loop starts the output thread itself.
        executorService.execute { readDataFromSocket() }
        executorService.execute { decodeFrames() }
        startMetricsLogger()
    }

    /**
     * Runs at most once, guarded by isStopped. It clears isRunning first so the loops exit without
     * logging late errors. It then stops and releases the codec before waiting up to 30 s for the
     * pool tasks.
     */
    fun stop() {
        if (isStopped) return
        isStopped = true
        Log.d(TAG, "Stopping decoder")
        isRunning.set(false)
        // Only set in non-low-latency mode. Quitting the looper and removing the callback happen
        // on that thread because Choreographer.getInstance() returns a per-thread instance.
        choreographerHandler?.post {
            choreographerHandlerThread!!.quit()
            Choreographer.getInstance().removeFrameCallback(this)
        }
        mediaCodec.stop()
        mediaCodec.release()
        executorService.shutdown()
        try {
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                Log.w(TAG, "ExecutorService did not terminate in time")
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt()
        }
        fpsExecutor.shutdown()
        // Drops packets that were read but never decoded.
        decodeQueue.clear()
        // Released whether or not it was started, so its open file is closed too.
        mediaMuxer?.release()
        Log.d(TAG, "Stopping decoder done")
    }

    /**
     * When 60 packets are waiting, this blocks the reader for up to 2 s. The packet is then
     * dropped with a warning and reading continues.
     */
    fun addPacketToQueue(frame: FrameData) {
        if (!decodeQueue.offer(frame, 2, TimeUnit.SECONDS)) {
            Log.w(TAG, "Decode queue is full, dropping frame")
        }
    }

    private fun readDataFromSocket() {
        try {
            // Send stored config packet if available
            configPacket?.let {
                Log.d(TAG, "Sending config packet to decoder")
                // The replayed packets use pts 0 and flag 0, and lastIFramePacket must be set
                // whenever configPacket is.
                addPacketToQueue(FrameData(0, 0, it ))
                // Also resend the last key frame
                addPacketToQueue(FrameData(0, 0, lastIFramePacket!! ))
            }

            while (isRunning.get()) {
                // Read header
                val header = ByteArray(ScrcpyHelper.HEADER_LEN)
                // The header is read big-endian through ByteBuffer: an 8-byte pts with flags, a
                // 4-byte delay, then a 4-byte payload size.
                dataInputStream.readFully(header)
                val headerBuffer = ByteBuffer.wrap(header)
                val ptsWithFlags = headerBuffer.getLong()
                val delay = headerBuffer.getInt()
                val size = headerBuffer.getInt()


                // Infix and binds tighter than !=, so this tests (ptsWithFlags and flag) != 0.
                val isConfigPacket = ptsWithFlags and PACKET_FLAG_CONFIG != 0L
                val isKeyFrame = ptsWithFlags and PACKET_FLAG_KEY_FRAME != 0L
                // Unset flags
                val pts = ptsWithFlags and (PACKET_FLAG_CONFIG or PACKET_FLAG_KEY_FRAME).inv()
                // Config wins when both bits are set. Example: a field of (1 shl 62) or 1000 gives
                // pts 1000 and BUFFER_FLAG_KEY_FRAME.
                val flags = if (isConfigPacket) {
                    MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                } else if (isKeyFrame) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                   0
                }

                // A negative size throws, and the outer catch then ends reading.
                val packet = readPacket(size)
                if (isConfigPacket) {
                    configPacket = packet
                    Log.d(TAG, "configPacket -> ${packet.toList()}")

                    // Only logs the split. The muxer does its own split later in getTrackFormat.
                    val spsPps = extractSpsPps(packet)
                    if (spsPps != null) {
                        val (sps, pps) = spsPps
                        println("SPS: ${sps.array().joinToString { it.toString() }}")
                        println("PPS: ${pps.array().joinToString { it.toString() }}")
                    }
                }
                if (isKeyFrame) {
                    lastIFramePacket = packet
                }
                // Every packet's delay is recorded, config packets included, under the lock the
                // metrics task uses.
                synchronized(this) { encodeDelays.add(delay.toLong()) }
                addPacketToQueue(FrameData(pts, delay, packet,flags))
            }
            Log.d(TAG, "Stopped reading data from socket")
        } catch (e: Exception) {
            if (isRunning.get())
                Log.e(TAG, "Error reading data from socket", e)
        }
    }

    /**
     * Example: size 150000 uses a 65536-byte chunk and reads 65536, 65536, then 18928 bytes. Size
     * 0 returns an empty array without reading.
     */
    private fun readPacket(size: Int): ByteArray {
        if (size < 0) throw IOException("Invalid packet size: $size")
        // Read in chunks so memory grows only with the bytes actually received
        val chunk = ByteArray(minOf(size, 64 * 1024))
        val out = ByteArrayOutputStream(chunk.size)
        var remaining = size
        while (remaining > 0) {
            val n = minOf(remaining, chunk.size)
            dataInputStream.readFully(chunk, 0, n)
            out.write(chunk, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    /**
     * Runs on the decode thread before the packet reaches the codec. The track is built from the
     * first config packet, using the codec's current output format for its size. That config
     * packet is written as a sample with its CODEC_CONFIG flag. Later config packets are written
     * as ordinary samples without adding another track.
     */
    fun writeSampleData(frameData: ByteArray, pts: Long, flag: Int) {
        if (!enableRecord)
            return

        val isConfigPacket = flag and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0

        // Start muxer only after receiving config packet
        if (!isMuxerStarted && isConfigPacket) {
            val format = getTrackFormat(mediaCodec.outputFormat,frameData)
            videoTrackIndex = mediaMuxer?.addTrack(format) ?: -1
            mediaMuxer?.start()
            isMuxerStarted = true
        }

        val data = ByteBuffer.wrap(frameData)
        // Uses the stream pts from the header, unlike the uptime-based pts given to the codec.
        inputBuffer.set(0, frameData.size, pts, flag)
        if (isMuxerStarted) {
            mediaMuxer?.writeSampleData(videoTrackIndex, data, inputBuffer)
        }
    }

    /**
     * Starts the output thread, feeds packets until isRunning clears, then joins the output thread
     * so it ends before this task does.
     */
    private fun decodeFrames() {
        try {
            val thread = Thread(this::processOutputBuffers).apply {
                name = "Video - Renderer (MediaCodec)"
                priority = Thread.NORM_PRIORITY + 2
            }
            thread.start()

            while (isRunning.get()) {
                // The timeout lets the loop recheck isRunning when no packets arrive.
                val frameData = decodeQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS) ?: continue
                // Write sample to file
                writeSampleData(frameData.data,frameData.pts, frameData.flag)

                // Wait for an available input buffer
                val inputBufferIndex = mediaCodec.dequeueInputBuffer(-1)
                // dequeueInputBuffer(-1) waits without limit, so a stalled codec holds this loop
                // here.
                if (inputBufferIndex >= 0) {
                    val inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex)
                    inputBuffer?.let {
                        it.clear()
                        // A packet larger than the buffer's capacity makes put throw, which ends
                        // this loop through the outer catch.
                        it.put(frameData.data)
                        // Example: a packet queued at uptime 5000 ms gets pts 5,000,000. If its
                        // output is dequeued at uptime 5012 ms, processOutputBuffers records a
                        // decode time of 12 ms.
                        val pts = SystemClock.uptimeMillis() * 1000 // PTS from uptime, in microseconds
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, frameData.data.size, pts, frameData.flag)
                    }
                }

            }
            thread.join()
            Log.d(TAG, "Stopped decoding frames")
        } catch (e: Exception) {
            if (isRunning.get())
                Log.e(TAG, "Error decoding frames", e)
        }
    }

    /**
     * Process output buffers from the MediaCodec decoder.
     *
     * This function follows a two-phase approach:
     * 1. In low-latency mode, it quickly releases all but the most recent output buffer.
     * 2. In normal mode, it queues output buffers for release in [doFrame].
     *
     * The processing includes:
     * - Handling output format changes
     * - Managing invalid buffer indices
     * - Low-latency buffer release or queuing for later release
     */
    private fun processOutputBuffers() {
        try {
            while (isRunning.get()) {
                var outputBufferIndex: Int
                try {
                    // Waits without limit. An IllegalStateException is logged and mapped to -1, so
                    // the loop rechecks isRunning instead of exiting.
                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, -1)
                } catch (e: IllegalStateException) {
                    Log.e(TAG, "Error dequeueOutputBuffer", e)
                    outputBufferIndex = -1
                }
                when {
                    outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {

                        val sampleFormat = mediaCodec.outputFormat
                        val width = sampleFormat.getInteger(MediaFormat.KEY_WIDTH)
                        val height = sampleFormat.getInteger(MediaFormat.KEY_HEIGHT)
                        Log.d(TAG, "Output format -> $sampleFormat")

                        val inputFormat = mediaCodec.inputFormat
                        Log.d(TAG, "Input format -> $inputFormat")

                        // The callback runs on this output thread.
                        sizeCallback?.invoke(width, height)
                    }

                    // Covers INFO_TRY_AGAIN_LATER and INFO_OUTPUT_BUFFERS_CHANGED, as well as the
                    // -1 from a caught exception.
                    outputBufferIndex < 0 || outputBufferIndex == Int.MAX_VALUE -> {
                        continue // Skip invalid indices
                    }

                    else -> {
                        // Milliseconds from queueing to dequeue, because presentationTimeUs holds
                        // the uptime stamp from decodeFrames.
                        val decodeTime =
                            SystemClock.uptimeMillis() - bufferInfo.presentationTimeUs / 1000
                        synchronized(this) { decodeTimes.add(decodeTime) }
                        if (lowLatency) {
                            // Release all previous buffers
                            var nextIndex: Int
                            // Drains every output buffer that is already available without
                            // waiting. Each older index is released unrendered and the newest is
                            // kept. Example: with 3 dequeued and 4 and 5 ready, 3 and 4 are
                            // dropped and only 5 is rendered.
                            while (mediaCodec.dequeueOutputBuffer(bufferInfo, 0).also {
                                    nextIndex = it
                                } >= 0) {
                                mediaCodec.releaseOutputBuffer(outputBufferIndex, false)
                                outputBufferIndex = nextIndex
                            }
                            // Instead of waiting for vsync. release directly
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, System.nanoTime())
                            // Counts one frame per burst, however many buffers the drain dropped.
                            synchronized(this) { frameCount++ }
                        } else {
                            // Queue up to OUTPUT_BUFFER_QUEUE_LIMIT buffers for release in doFrame
                            if (outputBufferQueue.size == OUTPUT_BUFFER_QUEUE_LIMIT) {
                                // When two indices are already waiting, the oldest is released
                                // without rendering.
                                val index = outputBufferQueue.take()
                                mediaCodec.releaseOutputBuffer(index, false)
                            } else {
                                outputBufferQueue.add(outputBufferIndex)
                            }
                        }
                    }

                }
            }
        } catch (e: Exception) {
            if (isRunning.get())
                Log.e(TAG, "Error in output thread", e)
        }
    }

    /**
     * Size comes from the decoder's output format, and csd-0 and csd-1 are the SPS and PPS split
     * from configPacket with their start codes kept. The packet must hold at least two start
     * codes, or the !! throws and the decode loop ends through its catch.
     */
    fun getTrackFormat(format: MediaFormat, configPacket : ByteArray ): MediaFormat {
        val trackFormat = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT)
        )
        Log.d(TAG, "configPacket -> ${configPacket.toList()}")
        val (sps, pps) = extractSpsPps(configPacket)!!
        trackFormat.setByteBuffer("csd-0", sps)
        trackFormat.setByteBuffer("csd-1", pps)
        // A decoder's output format may leave the frame rate out.
        val framerate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getInteger(MediaFormat.KEY_FRAME_RATE) else 30

        // Set other essential parameters
        trackFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000) // Adjust as needed
        trackFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate)
        trackFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        trackFormat.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )

        Log.d(TAG, "Track format -> $trackFormat")

        return trackFormat
    }

    /**
     * Initialized during construction with the other properties, so it is set before start()
     * submits decodeFrames.
     */
    private val POLL_TIMEOUT_MS = 2000L

    private fun startMetricsLogger() {
        // Runs every second, so frameCount is the number of frames rendered in about the last
        // second. All counters reset only after a report. The reader and output threads update them
        // under the same lock.
        fpsExecutor.scheduleWithFixedDelay({
            synchronized(this) {
                if (frameCount > 0) {
                    val avgDecodeTime = if (decodeTimes.isNotEmpty()) decodeTimes.average() else 0.0
                    val avgEncodeDelay = if (encodeDelays.isNotEmpty()) encodeDelays.average() else 0.0
                    // Example: frameCount 60, decodeTimes 10 and 14, and encodeDelays 200 and 400
                    // report 60, 12.0 and 3.0.
                    metricsCallback?.invoke(frameCount, avgDecodeTime, (avgEncodeDelay / 100));
                    frameCount = 0
                    decodeTimes.clear()
                    encodeDelays.clear()
                }
            }
        }, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * Shifted frame time of the last doFrame that passed the gap check. It starts at 0 so the
     * first check passes.
     */
    var lastRenderedFrameTimeNanos = 0L;

    /**
     * Replaces any earlier callback; only one is kept.
     */
    fun addMetricsCallback(callback: (fps: Int, decodeTime: Double, encodeDelay: Double) -> Unit) {
        this.metricsCallback = callback
    }

    override fun doFrame(ftn: Long) {
        // Shift the frame time by the display's app vsync offset
        val frameTimeNanos = ftn - windowManager.defaultDisplay.appVsyncOffsetNanos
        // The minimum gap is 80% of a frame period. At 60 fps that is 800,000,000 / 60 =
        // 13,333,333 ns, against a 16,666,666 ns period.
        val jitter = 800_000_000 / mediaCodec.outputFormat.getInteger(MediaFormat.KEY_FRAME_RATE)
        // Only render if time lasped not within jitter
        if ((frameTimeNanos - lastRenderedFrameTimeNanos) >= jitter) {
            // Renders at most one queued buffer per passing callback, timed to the shifted frame
            // time. The timestamp advances even when the queue is empty.
            val outputBufferIndex = outputBufferQueue.poll()
            outputBufferIndex?.let {
                mediaCodec.releaseOutputBuffer(it, frameTimeNanos)
            }
            lastRenderedFrameTimeNanos = frameTimeNanos
        }
        // Need to continuely add it, since frame call back will only be start once
        Choreographer.getInstance().postFrameCallback(this)
    }

    /**
     * Replaces any earlier callback; only one is kept.
     */
    fun addSizeCallback(callback: (width: Int, height: Int) -> Unit) {
        this.sizeCallback = callback
    }
}
