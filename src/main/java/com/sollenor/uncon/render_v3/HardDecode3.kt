/*
 * Starts one UnconRender per ScrcpyConfig, caches it by config.port for later lookup, connects and
 * initialises it off the main thread, then shows it full screen or in a floating window on the
 * main thread. Starting again with the same port replaces the cached render.
 */
package com.sollenor.uncon.render_v3

import android.content.Context
import android.util.Log
import android.view.WindowManager
import com.sollenor.uncon.render_v3.foundation.ScrcpyConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object HardDecode3 {

    private const val TAG = "HardDecode3"

    private val scope = CoroutineScope(Dispatchers.Main)

    private val renderCache = mutableMapOf<Int, UnconRender>()

    fun start(context: Context, config: ScrcpyConfig) {
        val render = UnconRender(context)
        renderCache[config.port] = render

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Only logs the display's app vsync offset; nothing else uses it.
        Log.d(
            TAG,
            "start: ${windowManager.defaultDisplay.appVsyncOffsetNanos} 6666666"
        )
        // connect must finish before init, and both before any window is shown; the coroutine
        // keeps that order.
        scope.launch {
            withContext(Dispatchers.IO) {
                Log.d(TAG, "start connect")
                render.connect(config)
                Log.d(TAG, "connect done, start init")
                render.init()
            }
            Log.d(TAG, "init done, start showFloatingWindow")
            if (config.fullScreen) {
                render.switchFullScreen()
            } else {
                render.showFloatingWindow()
            }
        }
    }

    /**
     * Returns null for a port that start was never called with.
     */
    fun getRender(port: Int): UnconRender? = renderCache[port]

}
