/*
 * Mirrors a remote device's screen from a server reached over up to three sockets on one port:
 * video first, then optional audio and control. The calls must come in order: connect, then init
 * to read the stream headers, then showFloatingWindow. The render view's surface callback builds a
 * video codec and a MediaDecoder that reads the video socket. pause and switchFullScreen save the
 * decoder's config and last I-frame packets so the next decoder can be seeded with them. A Timer
 * pings the control socket every 100 ms and stores RTT samples in a list that the decoder's
 * metrics callback averages and clears under the same lock.
 */
package com.sollenor.uncon.render_v3

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.FrameLayout
import com.sollenor.uncon.render_v2.listener.ScrcpyRenderViewTL
import com.sollenor.uncon.render_v3.activity.UnconRenderActivity
import com.sollenor.uncon.render_v3.foundation.ScrcpyConfig
import com.sollenor.uncon.render_v3.helper.L
import com.sollenor.uncon.render_v3.helper.MediaHelper
import com.sollenor.uncon.render_v3.helper.ScrcpyHelper
import com.sollenor.uncon.render_v3.helper.SocketHelper
import com.sollenor.uncon.render_v3.helper.dp2px
import com.sollenor.uncon.render_v3.helper.getCanTouchFlags
import com.sollenor.uncon.render_v3.view.FloatBorderView
import com.sollenor.uncon.render_v3.view.MonitorOverlayView
import com.sollenor.uncon.render_v3.view.UnconRootView
import com.sollenor.uncon.render_v3.view.VideoRenderView
import io.flutter.embedding.android.FlutterTextureView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.DataInputStream
import java.io.IOException
import java.net.Socket
import java.util.Timer
import java.util.TimerTask

class UnconRender(val context: Context) {
    val TAG: String = "UnconRender"

    /**
     * Holds the first connection; its stream carries the leading byte, the device name, the video
     * header and then the frames. Its remote port is passed to the full-screen activity.
     */
    var video: Socket? = null
    var control: Socket? = null
    var audio: Socket? = null

    var audioDecoder: AudioDecoder? = null

    /**
     * Set by init from the video header and read with !! when a codec is built.
     */
    var codecId: Int? = null
    lateinit var config: ScrcpyConfig

    var surfaceSource: Surface? = null

    var mediaDecoder: MediaDecoder? = null

    var videoRenderView: VideoRenderView? = null

    /**
     * Stays 0x0 until init reads the video header, so sizes derived from it are only meaningful
     * after init.
     */
    var targetDeviceSize: Size = Size(0, 0)

    var timeOffset = 0L

    private lateinit var borderView: FloatBorderView

    var metricsView: MonitorOverlayView? = null

    /**
     * One container for the border, video and metrics children; this is the view added to and
     * removed from the WindowManager.
     */
    var rootView: UnconRootView = UnconRootView(context)

    /**
     * Copied from the old decoder by pause and switchFullScreen and handed to the next decoder, so
     * decoding can restart without waiting for the stream's next key frame.
     */
    var lastIFramePacket: ByteArray? = null

    var configPacket: ByteArray? = null

    /**
     * RTT samples in nanoseconds, appended by the timer thread and drained by the metrics
     * callback; both synchronize on this list.
     */
    private val networkRTTs = mutableListOf<Long>()

    // 添加定时器来定期发送心跳包计算网络RTT
    var rttTimer = Timer()

    /**
     * The listener forwards each touch to the video view and returns false, so the overlay keeps
     * its own handling. It needs videoRenderView to be set by the time a touch arrives.
     */
    private fun setupMetricsView() {
        val txView = FlutterTextureView(context)
        txView.isOpaque = false
        metricsView = MonitorOverlayView(context, txView)
        metricsView!!.isClickable = true
        metricsView!!.setOnTouchListener { _, event ->
            videoRenderView!!.dispatchTouchEvent(event)
            false
        }
    }

    /**
     * The border fills the root and, as the first child added, is drawn beneath the video and
     * metrics views. Dragging it moves the window through MoveTouchListener. Without a control
     * socket, the home, back and menu buttons do nothing.
     */
    private fun addBorderView() {
        val txView = FlutterTextureView(context)
        txView.isOpaque = false
        borderView = FloatBorderView(context, txView)
        borderView.isClickable = true
        borderView.setOnTouchListener(MoveTouchListener(rootView, borderView))
        borderView.addActionCallback(object : FloatBorderView.BorderActionCallback {
            override fun onClose() {
                close()
            }

            override fun onFullscreen() {
                switchFullScreen()
            }

            override fun onHomeButton() {
                control?.let { ScrcpyHelper.pressHome(it.outputStream) }
            }

            override fun onBackButton() {
                control?.let { ScrcpyHelper.pressBack(it.outputStream) }
            }

            override fun onMenuButton() {
                control?.let { ScrcpyHelper.pressSwitch(it.outputStream) }
            }
        })

        rootView.addView(borderView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun removeFloatWindowSafe() {
        val windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // WindowManager.removeView rejects a view that is not attached, so this check lets both
        // close and switchFullScreen call this method repeatedly.
        if (rootView.parent != null) {
            windowManager.removeView(rootView)
        }
    }

    private fun addMetricsView() {
        // The height is 400 raw pixels, not dp. The margins match the video view's top and side
        // margins, so the overlay lies over the top of the video.
        val layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, 400)
        layoutParams.topMargin = dp2px(context, 28)
        layoutParams.leftMargin = dp2px(context, 8)
        layoutParams.rightMargin = dp2px(context, 8)
        layoutParams.gravity = Gravity.TOP or Gravity.START
        rootView.addView(metricsView, layoutParams)
    }

    fun removeMetricsViewSafe() {
        try {
            rootView.removeView(metricsView)
        } catch (e: Exception) {
            L.e(TAG, "Error removing metrics view: ${e.message}")
        }
    }

    /**
     * Removes the overlay window and the old views, saves the decoder's packets and stops it, then
     * builds a SurfaceView-backed render view sized to the display. Its surface callback creates
     * the next decoder. The metrics view is recreated here but not added to rootView by this
     * method.
     */
    fun switchFullScreen() {
        removeFloatWindowSafe()

        // 创建ViewGroup.LayoutParams
        val displayMetrics = context.resources.displayMetrics
        val displayMetricsSize = Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
        // Example: for a 1080x2400 device on a 1080x1920 display, the ratios are 0.5625 and 0.45,
        // so the result is 864x1920.
        val finalSize = calculateRenderViewSize(targetDeviceSize, displayMetricsSize)
        val layoutParams = ViewGroup.LayoutParams(
            finalSize.width, finalSize.height
        )
        videoRenderView?.let {
            rootView.removeView(it)
        }
        removeMetricsViewSafe()
        // Read from the old decoder before it is stopped and replaced.
        lastIFramePacket = mediaDecoder?.lastIFramePacket
        configPacket = mediaDecoder?.configPacket
        Log.d(TAG, "mediaDecoder.stop invoke")
        mediaDecoder?.stop()
        addVideoRenderView(finalSize, true)
        if (config.enableDashboard) {
            setupMetricsView()
        }
        // Plain ViewGroup.LayoutParams replace the FrameLayout params set in addVideoRenderView,
        // so its dp margins no longer apply.
        videoRenderView!!.layoutParams = layoutParams
        // The video socket's remote port goes to the activity as the "port" extra. Without a video
        // socket, no activity is started.
        video?.apply {
            val intent = Intent(context, UnconRenderActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("port", port)
            context.startActivity(intent)
        }
    }

    /** Set by pause and cleared by resume. */
    private var paused = false

    /**
     * Stops decoding but leaves the sockets open. The packets are saved in the same fields
     * switchFullScreen uses, for the decoder that resume or a recreated surface builds.
     */
    fun pause() {
        paused = true
        configPacket = mediaDecoder?.configPacket
        lastIFramePacket = mediaDecoder?.lastIFramePacket
        mediaDecoder?.stop()
    }

    /**
     * A surface that outlived the pause gets a new decoder here; one that was destroyed gets it from
     * its view when it is created again.
     */
    fun resume() {
        // A missing decoder also fails the isStopped test. Calling onCreate directly repeats the
        // full codec and decoder setup on the surviving surface.
        if (paused && mediaDecoder?.isStopped == true && surfaceSource?.isValid == true) {
            videoRenderView?.surfaceOnCreateCallback?.onCreate(surfaceSource!!)
        }
        paused = false
    }

    fun close() {
        // A cancelled java.util.Timer cannot schedule again, so calculateRTT cannot restart pings
        // on this instance after close.
        rttTimer.cancel()
        removeFloatWindowSafe()
        mediaDecoder?.stop()
        video?.close()
        control?.close()
        audio?.close()
        audioDecoder?.stopAudioDecoding()
    }

    /**
     * The floating window uses a TextureView and full screen uses a SurfaceView. The callback may
     * run more than once on a view, each time replacing mediaDecoder, which reads the video socket
     * directly, so the previous decoder must already be stopped.
     */
    private fun addVideoRenderView(viewSize: Size, isSurfaceView: Boolean = false) {
        val textureView: View = if (isSurfaceView) SurfaceView(context) else TextureView(context)
        val renderView = VideoRenderView(context, textureView)
        videoRenderView = renderView

        renderView.addSurfaceOnCreateCallback(object : VideoRenderView.SurfaceOnCreate {
            override fun onCreate(surface: Surface) {
                surfaceSource = surface
                var mFrameRate = config.frameRate
                // A frame rate of 0 means the display's refresh rate is used, e.g. 60.0 Hz gives
                // 60.
                if (mFrameRate == 0) {
                    val wm =
                        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    mFrameRate = wm.defaultDisplay.refreshRate.toInt()
                }
                Log.d(TAG, "frameRate -> $mFrameRate")
                val codec = MediaHelper.createVideoCodecV3(
                    codecId!!,
                    targetDeviceSize.width,
                    targetDeviceSize.height,
                    mFrameRate,
                    MediaHelper.BIT_RATE,
                    MediaHelper.IFRAME_INTERVAL, MediaHelper.REPEAT_FRAME_DELAY_US,
                    surface,
                )
                codec!!.start()
                val inputStream = video!!.inputStream
                mediaDecoder = MediaDecoder(
                    codec,
                    inputStream,
                    config.recordPath + "/" + config.recordName,
                    context,
                    // Only the first decoder records: a later one would open the finished file anew.
                    config.startRecord && configPacket == null
                )
                mediaDecoder!!.addMetricsCallback(object : Function3<Int, Double, Double, Unit> {
                    override fun invoke(fps: Int, decodeTime: Double, encodeTime: Double) {
                        Log.d(TAG, "fps -> $fps decodeTime -> $decodeTime encodeTime -> $encodeTime")
                        // The RTT timer adds under the same lock.
                        synchronized(networkRTTs) {
                            // Samples are converted from nanoseconds to milliseconds, e.g.
                            // 25_000_000 gives 25.0. If no sample arrived since the last callback,
                            // as when there is no control socket, average() of the empty list
                            // yields NaN, which is passed on.
                            metricsView?.syncData(
                                fps,
                                decodeTime,
                                encodeTime,
                                networkRTTs.average() / 1_000_000.0
                            )
                            networkRTTs.clear()
                        }
                    }
                })
                // Seeds the new decoder with packets saved by pause or switchFullScreen; both are
                // null on the first start.
                mediaDecoder!!.configPacket = configPacket
                mediaDecoder!!.lastIFramePacket = lastIFramePacket
                mediaDecoder!!.addSizeCallback(object : Function2<Int, Int, Unit> {
                    override fun invoke(w1: Int, h1: Int) {
                        Log.d(TAG, "addSizeCallback: $w1, $h1")
                    }
                })
                mediaDecoder!!.start()
            }
        })
        videoRenderView!!.isClickable = true
        // Touch input is wired only when a control socket exists. The listener receives the device
        // size and this view's size.
        control?.let { videoRenderView!!.setOnTouchListener(
            ScrcpyRenderViewTL(
                it,
                targetDeviceSize,
                viewSize
            )
        ) }
        val lp = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        lp.topMargin = dp2px(context, 28)
        lp.bottomMargin = dp2px(context, 28)
        lp.leftMargin = dp2px(context, 8)
        lp.rightMargin = dp2px(context, 8)
        // The fixed size overrides MATCH_PARENT. The 8 dp side margins add up to the 16 dp that
        // getFloatRootViewSize adds to the width.
        lp.width = viewSize.width
        lp.height = viewSize.height
        Log.d(TAG, "viewSize.width -> ${viewSize.width} viewSize.height -> ${viewSize.height}")
        rootView.addView(videoRenderView, lp)
    }

    /**
     * Suspends while the sockets are opened on the IO dispatcher, in the order video, audio,
     * control. init then reads the video and audio streams.
     */
    suspend fun connect(config: ScrcpyConfig) {
        this.config = config
        withContext(Dispatchers.IO) {
            video = SocketHelper.connect(config.port)
            if (!config.noAudio) {
                audio = SocketHelper.connect(config.port)
            }
            if (!config.noControl) {
                control = SocketHelper.connect(config.port)
                // The power-mode message goes out on control before the first RTT ping is
                // scheduled.
                if (config.turnScreenOff) ScrcpyHelper.setScreenPowerMode(control!!.outputStream, 0)
                calculateRTT()
            }
        }
    }


    /**
     * Every 100 ms from the start, writes one zero byte on control and blocks until an 8-byte
     * reply is read. The elapsed nanoTime is one RTT sample. The Timer thread runs each tick, so a
     * slow reply delays the next sample. Once control fails or is closed, the pings end.
     */
    fun calculateRTT() {
        rttTimer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    val startTime = System.nanoTime()
                    // The single zero byte is the ping. Only the timing of the reply is used.
                    ScrcpyHelper.sendOneByte(control!!.outputStream, 0)

                    val dis = DataInputStream(control!!.inputStream)
                    // The reply's value is discarded. A stream that ends throws EOFException, an
                    // IOException, which stops the pings.
                    dis.readLong()

                    val endTime = System.nanoTime()
                    // 计算RTT并存储
                    val rtt = endTime - startTime
                    synchronized(networkRTTs) { networkRTTs.add(rtt) }
                } catch (e: IOException) {
                    // Cancels this task only; the Timer thread lives until close cancels it.
                    cancel()
                }
            }
        }, 0, 100)
    }

    /**
     * Must run after connect and before any render view is added, because codecId and
     * targetDeviceSize are set here and read with !! later. Streams are read in order: one leading
     * byte, the device name, the audio header, then the video header.
     */
    fun init() {
        Log.d(TAG, "init invoke")
        val videoInputStream = video!!.inputStream
        // The leading byte is only logged; at end of stream it is -1.
        val read = videoInputStream.read()
        L.d(TAG, "zero -> $read")
        val deviceName: String = ScrcpyHelper.readName(videoInputStream)
        L.d(TAG, "deviceName -> $deviceName")
        if (!config.noAudio) {
            // audio
            val audioInputStream = audio!!.inputStream
            val audioHeader = ScrcpyHelper.readAudioHeader(audioInputStream)
            L.d(TAG, "audioHeader -> $audioHeader")
            val audioDecoder = AudioDecoder(
                audio!!,
                audioInputStream,
            )
            this.audioDecoder = audioDecoder
            // The audio codec is built from the audio header and started before being handed to
            // the audio decoder.
            val audioCodec = MediaHelper.createAudioCodecV3(audioHeader)
            audioCodec!!.start()
            audioDecoder.startAudioDecoding(audioCodec)
        }
        // video
        val videoHeader = ScrcpyHelper.readVideoHeader(videoInputStream)
        // The header's first value is the codec id and the second the device size.
        codecId = videoHeader.first
        L.d(TAG, "videoHeader -> $videoHeader")
        targetDeviceSize = videoHeader.second

    }



    private fun getFloatRenderViewSize(targetDeviceSize: Size): Size {
        // Integer halving, e.g. 1080x2400 becomes 540x1200.
        return Size(targetDeviceSize.width / 2, targetDeviceSize.height / 2)
    }

    private fun getFloatRootViewSize(videoSize: Size): Size {
        // The dp padding is added to the video size, e.g. at density 2, 540x1200 becomes 572x1308.
        return Size(videoSize.width + dp2px(context, 16), videoSize.height + dp2px(context, 54))
    }


    /**
     * Needs init to have run so that targetDeviceSize is set. Children are added in the order
     * border, video, metrics, so the metrics overlay is drawn on top.
     */
    fun showFloatingWindow() {
        val windowManager = context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val renderViewSize = getFloatRenderViewSize(targetDeviceSize)
        val rootViewSize = getFloatRootViewSize(renderViewSize)
        // border
        addBorderView()
        // video
        addVideoRenderView(renderViewSize)
        // metrics
        setupMetricsView()
        addMetricsView()
        // add view
        val params = WindowManager.LayoutParams()
        params.format = PixelFormat.RGBA_8888
        params.width = rootViewSize.width
        params.height = rootViewSize.height
        params.gravity = Gravity.TOP or Gravity.START
        // The window opens 100 px from the top-left corner.
        params.x = 100
        params.y = 100
        params.type =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
        params.flags = getCanTouchFlags()
        Log.d(TAG, "add view to window manager")
        windowManager.addView(rootView, params)
    }

    companion object {
        /**
         * Returns the largest size with the device's aspect ratio that fits in displaySize. The
         * derived side is truncated by toInt. Example: a 1920x1080 device on a 1080x1920 display
         * takes the else branch and gives 1080x607.
         */
        fun calculateRenderViewSize(targetDeviceSize: Size, displaySize: Size): Size {
            val targetRatio = displaySize.width.toDouble() / displaySize.height
            val deviceRatio = targetDeviceSize.width.toDouble() / targetDeviceSize.height

            return if (targetRatio > deviceRatio) {
                val height = displaySize.height
                val width = (height * deviceRatio).toInt()
                Size(width, height)
            } else {
                val width = displaySize.width
                val height = (width / deviceRatio).toInt()
                Size(width, height)
            }
        }
    }
}
