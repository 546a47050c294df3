/*
 * Plays audio streamed over a socket through a caller-supplied MediaCodec and an AudioTrack, using
 * a two-thread pool. One worker reads framed packets and queues them into codec input buffers. The
 * other polls decoded output and writes it to a 16-bit stereo track. Both loop while isRunning.
 * The caller must already have started the codec, since only stop and release are called here.
 * stopAudioDecoding clears the flag, releases track and codec, then shuts the pool down, so one
 * instance can only be started once.
 */
package com.sollenor.uncon.render_v3

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.os.Build
import android.util.Log
import com.sollenor.uncon.render_v3.helper.ScrcpyHelper
import java.io.DataInputStream
import java.io.InputStream
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AudioDecoder(private val audioSocket: Socket, audioInputStream: InputStream) {
    private val tag = "AudioDecoder"
    private val dataInputStream = DataInputStream(audioInputStream)
    private var audioTrack: AudioTrack? = null
    /**
     * Volatile so both pool threads see the stop request made from the caller's thread.
     */
    @Volatile private var isRunning = false
    private var mediaCodec: MediaCodec? = null
    /**
     * Exactly two threads, one per loop started in startAudioDecoding; a third task would queue
     * behind them.
     */
    private var executorService: ThreadPoolExecutor = Executors.newFixedThreadPool(2) as ThreadPoolExecutor

    fun printThreadPoolStatus() {
        Log.d(
            tag,
            "ThreadPool Status: " +
                    "Pool size = ${executorService.poolSize}, " +
                    "Active threads = ${executorService.activeCount}, " +
                    "Queued tasks = ${executorService.queue.size}, " +
                    "Completed tasks = ${executorService.completedTaskCount}"
        )
    }

    fun startAudioDecoding(codec: MediaCodec) {
        Log.d(tag, "Starting audio decoding")
        mediaCodec = codec

        val sampleRate = ScrcpyHelper.SAMPLE_RATE
        val channelConfig = AudioFormat.CHANNEL_OUT_STEREO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // Four times the platform minimum; for example, a minimum of 3840 bytes gives a 15360-byte
        // track buffer.
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 4
        audioTrack = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioTrack.Builder().setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            ).setAudioFormat(
                AudioFormat.Builder().setSampleRate(sampleRate)
                    .setChannelMask(channelConfig)
                    .setEncoding(audioFormat).build()
            ).setBufferSizeInBytes(bufferSize).build()
        } else {
            AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM
            )
        }

        isRunning = true
        printThreadPoolStatus()
        // The reader and the decoder run at once; the track is started by the decoder worker
        // itself.
        executorService.execute { readAudioData() }
        executorService.execute { decodeAndPlayAudio() }
        printThreadPoolStatus()
    }

    private fun readAudioData() {
        try {
            while (isRunning) {
                if (!audioSocket.isConnected) {
                    throw Exception("Audio socket is disconnected")
                }

                // Each packet starts with a 16-byte header: an 8-byte pts, a 4-byte key-frame flag
                // and a 4-byte payload length, all big-endian per DataInputStream. All three
                // fields are read, even though only the length is used below.
                val pts = dataInputStream.readLong()
                val isKeyFrame = dataInputStream.readInt()
                val packetLength = dataInputStream.readInt()

                // Lengths outside 1 to 1,000,000 are logged and not fed to the codec.
                if (packetLength <= 0 || packetLength > 1000000) {  // Adjust max size as needed
                    Log.e(tag, "Invalid packet length: $packetLength")
                    continue
                }

                val packetData = ByteArray(packetLength)
                dataInputStream.readFully(packetData)

                mediaCodec?.let { codec ->
                    val inputBufferIndex = codec.dequeueInputBuffer(-1)
                    if (inputBufferIndex >= 0) {
                        val buffer = codec.getInputBuffer(inputBufferIndex)
                        buffer?.apply {
                            clear()
                            put(packetData)
                            codec.queueInputBuffer(inputBufferIndex, 0, packetLength, System.currentTimeMillis(), 0)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // After a stop, releasing the codec and track makes blocked calls fail. Those errors
            // are expected, so they are logged only while still running.
            if (isRunning) {
                Log.w(tag, "Error reading audio data: ${Log.getStackTraceString(e)}")
            }
        }
    }

    private fun decodeAndPlayAudio() {
        val bufferInfo = MediaCodec.BufferInfo()
        audioTrack?.play()
        try {
            while (isRunning) {
                mediaCodec?.let { codec ->
                    val outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
                    if (outputBufferIndex >= 0) {
                        val buffer = codec.getOutputBuffer(outputBufferIndex)
                        buffer?.let {
                            audioTrack?.write(it, bufferInfo.size, AudioTrack.WRITE_NON_BLOCKING)
                            // false because the output goes to the AudioTrack, not to a surface.
                            codec.releaseOutputBuffer(outputBufferIndex, false)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (isRunning) {
                Log.w(tag,"Error decoding and playing audio: ${Log.getStackTraceString(e)}")
            }
        }
    }

    fun stopAudioDecoding() {
        isRunning = false
        try {
            audioTrack?.stop()
            audioTrack?.release()
            mediaCodec?.stop()
            mediaCodec?.release()
        } catch (e: Exception) {
            Log.e(tag, "Error stopping audio decoding: ${Log.getStackTraceString(e)}")
        }
        // shutdown lets both loops finish once they see isRunning false; waits up to 30 seconds
        // for that.
        executorService.shutdown()
        try {
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                Log.w(tag,"ExecutorService did not terminate in time")
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt()
        }
    }
}
