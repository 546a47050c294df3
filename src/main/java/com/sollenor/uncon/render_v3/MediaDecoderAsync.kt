/*
 * Receives framed H.264 packets from an input stream, decodes them with an asynchronous
 * MediaCodec, records the same packets into an MP4 through MediaMuxer, and paces display of
 * decoded frames to vsync. A reader thread parses each header into FrameData and places it on a
 * bounded decode queue. An input thread pairs each queued frame with an input-buffer index from
 * the codec callback, feeds the codec, and passes the frame on to the muxer. An output thread
 * moves decoded buffer indices into a two-slot queue, which doFrame drains one per vsync. start
 * must run before data flows; pause, resume, checkPaused and the metrics counters all share this
 * object's monitor.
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
import android.util.Log
import android.view.Choreographer
import android.view.WindowManager
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The codec is started, stopped and released here, so after start this instance owns it. The
 * context is used only to look up the window service.
 */
class MediaDecoderAsync(
    private val mediaCodec: MediaCodec,
    private val inputStream: InputStream,
    private val outputFilePath: String,
    private val context: Context) : Choreographer.FrameCallback {

    companion object {
        private const val TAG = "MediaDecoderAsync"
        /**
         * This one limit applies to decodeQueue, inputTasks and outputTasks, each holding at most
         * 50 entries.
         */
        private const val QUEUE_CAPACITY = 50

        /**
         * Each worker waits at most this long on a queue before re-checking isRunning and its
         * interrupt flag, so the loops notice stop even without new data.
         */
        private const val POLL_TIMEOUT_MS = 2000L
    }

    // 数据流描述符
    val dataInputStream = DataInputStream(inputStream)

    // MediaMuxer相关组件
    private var mediaMuxer: MediaMuxer? = null
    /**
     * Stays -1 until the muxer gets a track; writeSampleData writes nothing while it is negative.
     */
    private var videoTrackIndex = -1
    /**
     * Set only once, under the object lock in writeSampleData; the unlocked read there is only a
     * fast path.
     */
    private var isMuxerStarted = AtomicBoolean(false)

    // 线程控制
    @Volatile
    private var isRunning = AtomicBoolean(false)
    /**
     * Read by checkPaused in all three workers; resume wakes them through notifyAll on this
     * object's monitor.
     */
    @Volatile
    private var isPaused = AtomicBoolean(false)

    // 数据包标志
    val PACKET_FLAG_CONFIG = 1L shl 63
    /**
     * The two flags sit in the top bits of the header's pts long. For example,
     * 0x4000_0000_0000_03E8 has the key-frame bit set, and masking both bits off leaves pts 1000.
     */
    val PACKET_FLAG_KEY_FRAME = 1L shl 62

    // 配置包
    var configPacket: ByteArray? = null

    // 解码数据队列
    private val decodeQueue: BlockingQueue<FrameData> = ArrayBlockingQueue(QUEUE_CAPACITY)

    // 统计信息
    private var frameCount = 0
    /**
     * Nanoseconds spent filling and queueing each input buffer; cleared after each metrics report
     * and guarded by the object lock.
     */
    private var decodeTimes = mutableListOf<Long>()
    /**
     * Raw encodeDelay values from packet headers, reset together with decodeTimes.
     */
    private var encodeDelays = mutableListOf<Long>()

    // 回调
    private var frameRenderCallback: (() -> Unit)? = null
    /**
     * Invoked on the metrics scheduler thread with frame count, average decode time in
     * milliseconds and average encode delay divided by 100.
     */
    private var metricsCallback: ((Int, Double, Double) -> Unit)? = null
    /**
     * Invoked on the codec callback thread with the new output width and height.
     */
    private var sizeCallback: ((Int, Int) -> Unit)? = null

    // 最后一个关键帧，用于恢复解码
    var lastIFramePacket: ByteArray? = null

    var windowManager: WindowManager
    var choreographerHandlerThread: HandlerThread? = null
    var choreographerHandler: Handler? = null
    /**
     * Used only to log the gap between successive vsync callbacks.
     */
    var lastRenderedFrameTimeNanos = 0L

    // 解码队列已满时最多等待100毫秒，仍然满则丢弃该帧
    @Throws(InterruptedException::class)
    fun addPacketToQueue(frame: FrameData) {
        // The drop applies to any packet, whatever its flag, and blocks the reader for up to 100
        // ms first.
        if (!decodeQueue.offer(frame, 100, TimeUnit.MILLISECONDS)) {
            Log.w(TAG, "解码队列已满，丢弃一帧")
        }
    }

    // 设置回调
    fun addFrameRenderCallback(callback: () -> Unit) {
        // The output thread calls this callback when a decoded buffer is queued, not when the
        // buffer is actually displayed.
        frameRenderCallback = callback
    }

    fun addMetricsCallback(callback: (Int, Double, Double) -> Unit) {
        metricsCallback = callback
    }

    fun addSizeCallback(callback: (Int, Int) -> Unit) {
        sizeCallback = callback
    }

    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    fun start() {
        // getAndSet makes a second start while running only log and return.
        if (isRunning.getAndSet(true)) {
            Log.w(TAG, "解码器已经在运行中")
            return
        }

        // The muxer and Choreographer thread come first and the codec starts last, so the callback
        // and the worker threads already exist when the first buffer callbacks arrive.
        try {
            Log.d(TAG, "启动解码器")
            
            // 创建MediaMuxer
            mediaMuxer = MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            // Choreographer.getInstance is bound to the calling looper thread, so this dedicated
            // thread makes doFrame run here rather than on the main thread.
            choreographerHandlerThread = HandlerThread("Video - Choreographer", -1)
            choreographerHandlerThread?.let {
                it.start()
                choreographerHandler = Handler(it.looper)
            }

            // Posting ensures getInstance runs on the new looper thread.
            choreographerHandler?.post {
                Choreographer.getInstance().postFrameCallback(this)
            }


            // 设置解码回调
            configureMediaCodecCallback()

            // 启动线程
            startThreads()

            // 启动性能统计日志
            startMetricsLogger()

            // 启动MediaCodec
            mediaCodec.start()
            
            Log.d(TAG, "解码器启动完成")

        } catch (e: Exception) {
            Log.e(TAG, "启动解码器失败", e)
            // isRunning is already true at this point, so stop goes ahead and releases whatever
            // was created before the failure.
            stop()
        }
    }

    fun stop() {
        // Only the call that flips isRunning from true to false does the teardown; later calls
        // return at once.
        if (!isRunning.getAndSet(false)) {
            return
        }

        Log.d(TAG, "停止解码器")

        // Threads stop first so that no worker or doFrame touches the codec after it is released;
        // the muxer is released after the codec.
        try {
            // 停止线程
            stopThreads()

            // 停止MediaCodec
            try {
                mediaCodec.stop()
                // After release, the codec cannot be started again, so this instance cannot
                // restart with it.
                mediaCodec.release()
            } catch (e: Exception) {
                Log.e(TAG, "停止MediaCodec失败", e)
            }

            // 停止MediaMuxer，未启动的也释放，以关闭其文件
            try {
                mediaMuxer?.release()
            } catch (e: Exception) {
                Log.e(TAG, "停止MediaMuxer失败", e)
            }

            // 清理队列
            inputTasks.clear()
            outputTasks.clear()
            decodeQueue.clear()
            // The callback thread and metrics scheduler are created with the object rather than in
            // start, and they end here.
            callbackHandlerThread.quitSafely()
            metricsScheduler.shutdown()
            
            Log.d(TAG, "解码器已完全停止")

        } catch (e: Exception) {
            Log.e(TAG, "停止解码器过程中发生错误", e)
        }
    }

    fun pause() {
        // Only the flag is set; each worker blocks at its next checkPaused, so a thread already
        // waiting in poll or readLong finishes that step first.
        if (isPaused.getAndSet(true)) {
            return
        }
        Log.d(TAG, "解码器已暂停")
    }

    fun resume() {
        if (!isPaused.getAndSet(false)) {
            return
        }
        // The flag is cleared before notifyAll under the same monitor, so woken workers see false
        // and leave their wait loop.
        synchronized(this) {
            (this as java.lang.Object).notifyAll()
        }
        Log.d(TAG, "解码器已恢复")
    }

    // 输入缓冲区索引队列
    private val inputTasks: BlockingQueue<InputTask> = ArrayBlockingQueue(QUEUE_CAPACITY);
    // 输出缓冲区索引队列
    private val outputTasks: BlockingQueue<OutputTask> = ArrayBlockingQueue(QUEUE_CAPACITY);

    /**
     * Started at construction; all MediaCodec callbacks run on this looper.
     */
    private val callbackHandlerThread = HandlerThread("mediacodec-callback").apply { start() }
    private val callbackHandler = Handler(callbackHandlerThread.looper)

    private fun configureMediaCodecCallback() {
        // Below API M no callback is set, so inputTasks and outputTasks never fill and both
        // workers only time out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mediaCodec.setCallback(object : MediaCodec.Callback() {
                // 回调方法1：输入缓冲区可用时调用
                override fun onInputBufferAvailable(codec: MediaCodec, inputBufferId: Int) {
                    try {
                        // Once stop has begun, new input indices are ignored and never queued.
                        if (!isRunning.get()) return
                        // 将可用的输入缓冲区索引放入队列中
                        inputTasks.put(InputTask(inputBufferId))
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }

                // 回调方法2：输出缓冲区可用时调用
                override fun onOutputBufferAvailable(codec: MediaCodec, outputBufferId: Int, info: MediaCodec.BufferInfo) {
                    try {
                        if (!isRunning.get()) return
                        // 将输出任务放入队列中，info是解码后的帧数据信息
                        val bufferInfo = MediaCodec.BufferInfo()
                        // A fresh BufferInfo is filled so that the queued task does not share the
                        // object passed to the callback.
                        bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags)
                        // put blocks this callback thread while outputTasks holds 50 entries,
                        // which holds back all later callbacks on the looper.
                        outputTasks.put(OutputTask(outputBufferId, bufferInfo))
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }

                // 回调方法3：输出格式变更时调用
                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    val width = format.getInteger(MediaFormat.KEY_WIDTH)
                    val height = format.getInteger(MediaFormat.KEY_HEIGHT)
                    Log.d(TAG, "输出格式已变更: $width x $height, 格式: $format")
                    sizeCallback?.invoke(width, height)
                }

                // 回调方法4：编解码错误时调用
                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    // Errors are only logged; the workers keep polling.
                    Log.e(TAG, "MediaCodec错误", e)
                }
            }, callbackHandler)
        }
    }
    private fun startThreads() {
        // 数据读取线程：只负责从输入流读取数据，并将完整的"帧包"放入解码队列
        dataReaderThread = Thread({ readDataFromSocket() }, "data-reader-thread").apply { start() }
        // 输入线程：只负责从解码队列取数据，并放入MediaCodec的输入缓冲区
        inputThread = Thread({ processInputBuffers() }, "input-buffer-thread").apply { start() }
        // 输出线程：只负责从MediaCodec取出解码好的数据，并进行渲染
        outputThread = Thread({ processOutputBuffers() }, "output-buffer-thread").apply { start() }
    }

    /**
     * Interrupting wakes threads blocked in poll, take or wait. The joins below bound the wait for
     * any thread that does not return.
     */
    private fun stopThreads() {
        // 中断所有子线程，并各等待最多1秒
        dataReaderThread?.interrupt()
        inputThread?.interrupt()
        outputThread?.interrupt()
        // The Choreographer thread ends too, before the codec is released, so no doFrame runs after.
        choreographerHandlerThread?.quitSafely()
        // Each join waits at most 1 s, so shutdown blocks for at most about 4 s.
        try {
            dataReaderThread?.join(1000)
            inputThread?.join(1000)
            outputThread?.join(1000)
            choreographerHandlerThread?.join(1000)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * 数据读取线程
     */
    private var dataReaderThread: Thread? = null

    // 最后一帧的时间
    private var lastFrameTime = System.currentTimeMillis()

    /**
     * 输入缓冲区处理线程
     * 从 解码队列 获取数据，填充到 MediaCodec 输入缓冲区
     */
    private var inputThread: Thread? = null

    /**
     * 输出缓冲区处理线程
     */
    private var outputThread: Thread? = null

    // 待渲染的输出缓冲区索引，由 doFrame 按帧释放渲染
    private val outputBufferQueue = LinkedBlockingQueue<Int>()
    /**
     * At most two decoded buffers wait for display; a third evicts the oldest, which is released
     * without rendering.
     */
    val OUTPUT_BUFFER_QUEUE_LIMIT = 2

    /**
     * Each input index from the callback is used for exactly one packet, or for an empty
     * submission when no packet arrives.
     */
    private fun processInputBuffers() {
        try {
            while (isRunning.get() && !Thread.currentThread().isInterrupted) {
                checkPaused()

                // Step 1: 从队列中获取一个可用的输入缓冲区索引
                val inputTask = inputTasks.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS) ?: continue

                // Step 2: 从队列中获取一个可用的数据包
                val frameData = decodeQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS)

                // When no packet arrives within the timeout, the held index goes back empty with
                // no flags instead of being held indefinitely.
                if (frameData == null) {
                    // 队列超时，提交一个空的输入缓冲区
                    mediaCodec.queueInputBuffer(inputTask.index, 0, 0, 0, 0)
                    continue
                }

                // Step 3: 将数据包喂给解码器
                val startDecodeTime = System.nanoTime()
                // If this is null, the index is neither filled nor queued, and the frame still
                // goes on to the muxer.
                val inputBuffer = mediaCodec.getInputBuffer(inputTask.index)
                if (inputBuffer != null) {
                    // clear moves the position to 0, matching offset 0 in queueInputBuffer. A
                    // packet larger than the buffer makes put throw, which ends this thread
                    // through the generic catch.
                    inputBuffer.clear()
                    inputBuffer.put(frameData.data)
                    mediaCodec.queueInputBuffer(inputTask.index, 0, frameData.data.size, frameData.pts, frameData.flag)
                }
                val endDecodeTime = System.nanoTime()
                // This measures only the copy and the queue call, not the decoding itself.
                synchronized(this) { decodeTimes.add(endDecodeTime - startDecodeTime) }

                // Step 4: 写入文件
                val isConfig = frameData.flag == MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                val isKeyFrame = frameData.flag == MediaCodec.BUFFER_FLAG_KEY_FRAME
                // flag holds a single value set by the reader, so each equality test above picks
                // config or key-frame exactly.
                writeSampleData(frameData.data, frameData.pts, isConfig, isKeyFrame)
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()// 在循环外部捕获中断异常，恢复中断状态，确保线程中断标志被正确设置
            Log.d(TAG, "输入处理线程被中断")
        } catch (e: Exception) {
            // Errors raised after stop has cleared isRunning are not logged.
            if (isRunning.get()) {
                Log.e(TAG, "处理输入缓冲区时出错", e)
            }
        }
    }

    /**
     * Decoded buffers are never rendered here; they are handed to doFrame through
     * outputBufferQueue.
     */
    private fun processOutputBuffers() {
        try {
            while (isRunning.get() && !Thread.currentThread().isInterrupted) {
                checkPaused()
                // Step 1: 从队列获取一个已解码的输出缓冲区任务
                val task = outputTasks.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS) ?: continue

                try {
                    // Step 2: 渲染这一帧
                    frameRenderCallback?.invoke()
                    // Example: the queue holds [3, 7] and index 9 arrives. Index 3 is taken and
                    // released unrendered, leaving [7, 9], and the next doFrame renders 7.
                    if (outputBufferQueue.size == OUTPUT_BUFFER_QUEUE_LIMIT) {
                        // 队列已满时丢弃最老的一帧
                        val take = outputBufferQueue.take()
                        mediaCodec.releaseOutputBuffer(take, false)
                    }
                    outputBufferQueue.add(task.index)
                    // Step 3: 更新状态
                    lastFrameTime = System.currentTimeMillis()
                    synchronized(this) { frameCount++ }
                } catch (e: Exception) {
                    Log.e(TAG, "渲染帧时出错", e)
                    // On error, the index goes back to the codec unrendered so it is not lost.
                    mediaCodec.releaseOutputBuffer(task.index, false)
                }
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()// 在循环外部捕获中断异常，恢复中断状态，确保线程中断标志被正确设置
            Log.d(TAG, "输出处理线程被中断")
        } catch (e: Exception) {
            if (isRunning.get()) {
                Log.e(TAG, "处理输出缓冲区时出错", e)
            }
        }
    }

    /**
     * The fast path takes no lock. stop does not notify, so a paused worker leaves through the
     * interrupt from stopThreads.
     */
    private fun checkPaused() {
        if (isPaused.get()) {
            synchronized(this) {
                while (isPaused.get() && isRunning.get()) {
                    try {
                        (this as java.lang.Object).wait()
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()// 恢复中断状态，确保线程中断标志被正确设置
                        // Breaking out with the flag restored lets the caller's loop condition see
                        // the interrupt and end the thread.
                        break
                    }
                }
            }
        }
    }

    private class InputTask(val index: Int)
    private class OutputTask(val index: Int, val bufferInfo: MediaCodec.BufferInfo)

    /**
     * Each packet is an 8-byte big-endian long (pts plus flags), a 4-byte encode delay, a 4-byte
     * length, then that many bytes. End of stream surfaces as EOFException from readLong and ends
     * the thread.
     */
    private fun readDataFromSocket(){
        try {
            // 如果已有配置包和关键帧包，优先发送
            if (configPacket != null) {
                // Both replayed packets carry pts 0 and flag 0, so the codec receives them as
                // ordinary data and the muxer does not treat them as config.
                Log.d(TAG, "发送配置和关键帧数据")
                addPacketToQueue(FrameData(0, 0, configPacket!!))
                addPacketToQueue(FrameData(0, 0, lastIFramePacket!!))
            }

            while (isRunning.get() && !Thread.currentThread().isInterrupted) {
                checkPaused()

                // 读取包头标志和pts
                val pts = dataInputStream.readLong()
                val isConfig = (pts and PACKET_FLAG_CONFIG) != 0L
                val isKeyFrame = (pts and PACKET_FLAG_KEY_FRAME) != 0L
                // Example: 0xC000_0000_0000_0064 sets both bits, giving pts 100, and the flag
                // chosen on the next line is BUFFER_FLAG_CODEC_CONFIG.
                val ptsRealValue = pts and (PACKET_FLAG_CONFIG or PACKET_FLAG_KEY_FRAME).inv()
                // processInputBuffers passes the flag straight to queueInputBuffer. A packet with
                // both bits set counts as config.
                val flag = if (isConfig) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else if (isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                // 读取encodeDelay和包长度
                val encodeDelay = dataInputStream.readInt()
                // A negative length is rejected in readPacket with an IOException.
                val packetSize = dataInputStream.readInt()
                // 读取实际数据
                val frameData = readPacket(packetSize)
                // 处理配置包和关键帧
                if (isConfig) {
                    // Each newer config packet replaces the stored one.
                    configPacket = frameData
                    processConfigPacket(frameData)
                }
                if (isKeyFrame) {
                    lastIFramePacket = frameData
                }
                // 统计编码延迟
                synchronized(this) { encodeDelays.add(encodeDelay.toLong()) }
                // 放入解码队列
                addPacketToQueue(FrameData(ptsRealValue, encodeDelay, frameData, flag))
            }
        } catch (e: IOException) {
            if (isRunning.get()) {
                Log.e(TAG, "读取数据时出错", e)
            }
        } catch (e: Exception) {
            if (isRunning.get()) {
                Log.e(TAG, "未预期的错误", e)
            }
        } finally {
            Log.d(TAG, "数据读取线程结束")
        }
    }

    // 按块读取数据包，内存只随实际到达的数据增长
    private fun readPacket(size: Int): ByteArray {
        // For example, a size of 150000 reads at most 65536, 65536 and 18928 bytes, looping on
        // short reads; a size of 0 returns an empty array.
        if (size < 0) throw IOException("无效的包长度: $size")
        val chunk = ByteArray(minOf(size, 64 * 1024))
        val out = ByteArrayOutputStream(chunk.size)
        var remaining = size
        while (remaining > 0) {
            val n = dataInputStream.read(chunk, 0, minOf(remaining, chunk.size))
            // A stream that ends partway through a packet ends the reader thread.
            if (n < 0) throw EOFException()
            out.write(chunk, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }

    /**
     * Only the SPS and PPS lengths are logged; no state changes.
     */
    private fun processConfigPacket(configData: ByteArray) {
        Log.d(TAG, "处理配置数据包")
        // 提取SPS和PPS
        val spsAndPps = extractSpsPps(configData)
        if (spsAndPps != null) {
            Log.d(TAG, "SPS长度: ${spsAndPps.first.remaining()}, PPS长度: ${spsAndPps.second.remaining()}")
        }
    }

    /**
     * The muxer starts on the first config packet and stays started. Packets reaching here before
     * that are not written, and the check is repeated under the lock so that only one thread adds
     * the track.
     */
    private fun writeSampleData(frameData: ByteArray, pts: Long, isConfigFrame: Boolean, isKeyFrame: Boolean) {
        // 如果是首个配置帧且Muxer尚未启动
        if (!isMuxerStarted.get() && isConfigFrame) {
            try {
                synchronized(this) {
                    if (!isMuxerStarted.get()) {
                        // 创建轨道格式并启动Muxer
                        val outputFormat = mediaCodec.outputFormat
                        // If the codec's output format lacks width or height, this throws; the
                        // catch below returns, and the next config packet tries again.
                        val trackFormat = getTrackFormat(outputFormat, frameData)
                        videoTrackIndex = mediaMuxer?.addTrack(trackFormat) ?: -1
                        mediaMuxer?.start()
                        isMuxerStarted.set(true)
                        Log.d(TAG, "MediaMuxer已启动, trackIndex=$videoTrackIndex")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "启动MediaMuxer失败", e)
                return
            }
        }

        // 写入样本数据
        if (isMuxerStarted.get() && videoTrackIndex >= 0) {
            try {
                // 创建ByteBuffer
                val buffer = ByteBuffer.wrap(frameData)

                // 创建BufferInfo
                val bufferInfo = MediaCodec.BufferInfo()
                // Config takes precedence over key frame, matching the reader's choice.
                bufferInfo.set(0, frameData.size, pts, when {
                    isConfigFrame -> MediaCodec.BUFFER_FLAG_CODEC_CONFIG
                    isKeyFrame -> MediaCodec.BUFFER_FLAG_KEY_FRAME
                    else -> 0
                })

                // 写入数据
                mediaMuxer?.writeSampleData(videoTrackIndex, buffer, bufferInfo)
            } catch (e: Exception) {
                Log.e(TAG, "写入样本数据失败", e)
            }
        }
    }

    /**
     * Width and height come from the decoder's current output format and csd-0 and csd-1 from the
     * config packet; the method throws when fewer than two start codes are found.
     */
    private fun getTrackFormat(format: MediaFormat, configPacket: ByteArray): MediaFormat {
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)

        // 创建轨道MediaFormat
        val trackFormat = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            width,
            height
        )

        // 提取SPS和PPS
        val spsAndPps = extractSpsPps(configPacket)
        if (spsAndPps != null) {
            trackFormat.setByteBuffer("csd-0", spsAndPps.first)
            trackFormat.setByteBuffer("csd-1", spsAndPps.second)
        } else {
            throw IllegalArgumentException("无法从配置数据提取SPS和PPS")
        }

        // 设置裁剪区域和最大高度
        trackFormat.setInteger(MediaFormat.KEY_CROP_RIGHT, width - 1)
        trackFormat.setInteger(MediaFormat.KEY_CROP_BOTTOM, height - 1)
        trackFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, 4320)
        // 添加帧率
        val inputFrameRate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            format.getInteger(MediaFormat.KEY_FRAME_RATE)
        } else {
            30 // 默认帧率
        }

        // 添加其他必要参数
        trackFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000) // 8Mbps
        trackFormat.setInteger(MediaFormat.KEY_FRAME_RATE, inputFrameRate)
        trackFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        trackFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)

        Log.d(TAG, "创建轨道格式: $trackFormat")

        return trackFormat
    }

    /**
     * The first NAL unit is taken as SPS and the second as PPS, each keeping its start code. Only
     * 4-byte start codes are matched. For example, 30 bytes with codes at 0 and 20 yield SPS bytes
     * 0 to 19 and PPS bytes 20 to 29.
     */
    private fun extractSpsPps(data: ByteArray): Pair<ByteBuffer, ByteBuffer>? {
        // 寻找SPS/PPS的起始码 (0x00 0x00 0x00 0x01)
        val startCode = byteArrayOf(0, 0, 0, 1)

        var spsStart = indexOf(data, startCode, 0)
        if (spsStart == -1) return null

        // 找到PPS起始码
        val ppsStart = indexOf(data, startCode, spsStart + 4)
        if (ppsStart == -1) return null

        // 找到下一个起始码(可能是新包)
        val nextStart = indexOf(data, startCode, ppsStart + 4)

        // 提取SPS和PPS
        val spsData = data.copyOfRange(spsStart, ppsStart)
        val ppsData = data.copyOfRange(ppsStart, if (nextStart == -1) data.size else nextStart)

        return Pair(
            ByteBuffer.wrap(spsData),
            ByteBuffer.wrap(ppsData)
        )
    }

    // 辅助函数：在字节数组中查找子数组的索引
    private fun indexOf(source: ByteArray, pattern: ByteArray, start: Int): Int {
        // A plain scan: a start too close to the end, or past it, returns -1 without reading any
        // bytes.
        var i = start
        while (i <= source.size - pattern.size) {
            var j = 0
            while (j < pattern.size && source[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
            i++
        }
        return -1
    }

    /**
     * Shut down by stop.
     */
    private val metricsScheduler = Executors.newSingleThreadScheduledExecutor()

    private fun startMetricsLogger() {
        // Runs every second after a 1 s delay. Counters are reset only after a report, so idle
        // seconds produce no callback. The threads that count take the same lock.
        metricsScheduler.scheduleWithFixedDelay({
            synchronized(this) {
                if (frameCount > 0) {
                    // 计算平均解码时间和编码延迟
                    val avgDecodeTime = if (decodeTimes.isNotEmpty()) decodeTimes.average() else 0.0
                    val avgEncodeDelay = if (encodeDelays.isNotEmpty()) encodeDelays.average() else 0.0

                    // 回调更新统计信息
                    metricsCallback?.invoke(
                        frameCount,
                        avgDecodeTime / 1_000_000.0, // 纳秒转毫秒
                        avgEncodeDelay / 100.0
                    )

                    // 重置统计
                    frameCount = 0
                    decodeTimes.clear()
                    encodeDelays.clear()
                }
            }
        }, 1, 1, TimeUnit.SECONDS)
    }

    /**
     * The overrides compare and hash the array by content, since a data class would otherwise
     * compare arrays by identity.
     */
    data class FrameData(val pts: Long, val delay: Int, val data: ByteArray, val flag: Int = 0) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as FrameData
            if (pts != other.pts) return false
            if (delay != other.delay) return false
            if (!data.contentEquals(other.data)) return false
            return flag == other.flag
        }

        override fun hashCode(): Int {
            var result = pts.hashCode()
            result = 31 * result + delay
            result = 31 * result + data.contentHashCode()
            result = 31 * result + flag
            return result
        }
    }

    /**
     * Runs on the Choreographer thread at each vsync and releases at most one queued buffer for
     * display through the timestamp overload. It reposts itself, so it runs until that looper
     * quits.
     */
    override fun doFrame(frameTimeNanos: Long) {
        val poll = outputBufferQueue.poll()
        // This logs every vsync, even when nothing is waiting, in which case poll is null.
        Log.i(TAG, "need render index -> $poll diff -> ${frameTimeNanos - lastRenderedFrameTimeNanos}")
        lastRenderedFrameTimeNanos = frameTimeNanos
        poll?.let {
            mediaCodec.releaseOutputBuffer(it, 0)
        }
        Choreographer.getInstance().postFrameCallback(this)
    }

}
