package com.sollenor.example

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.sollenor.uncon.render_v3.view.FloatBorderView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import screenserver.ScreenServer
import java.io.File
import kotlin.system.exitProcess

/**
 * Example host: starts the screen-server stand-in on a loopback port, attaches the plug-in to a
 * stand-in engine on a Robolectric application, calls open_float_window with the options given as
 * key=value, plays the user's touches and border buttons (touch=, drag=, border=), runs Android's
 * main looper for `seconds` and prints what each engine's Dart side received. The server prints what
 * it sent and received.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val o = System.getProperty("example.args", "").split(' ').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val (w, h) = (o["size"] ?: "320x640").split('x').map(String::toInt)
        val server = ScreenServer(
            File(o["video"] ?: "example/sample.h264"), w, h, o["noAudio"] != "true", o["noControl"] != "true",
            File(o["pcm"] ?: "example/sample.pcm"), o["serverFrameRate"]?.toInt() ?: 30, o["port"]?.toInt() ?: 27183
        ).start()
        val host = Host(server, print = true)
        val options = o.filterKeys { it in OPTIONS }.mapValues { (k, v) -> if (k == "port" || k == "frameRate") v.toInt() else if (v == "true" || v == "false") v.toBoolean() else v }
        println("open_float_window $options -> ${host.open(*options.toList().toTypedArray()).value}")
        val end = System.currentTimeMillis() + (o["seconds"]?.toLong() ?: 5) * 1000
        host.runUntil(end - System.currentTimeMillis()) { host.render?.mediaDecoder != null }
        host.runUntil(500)
        val render = host.render
        // the user's touches: on the video view, on the border (drag moves or scales the window), border buttons
        o["touch"]?.let { gesture(render?.videoRenderView, it) }
        o["drag"]?.let {
            gesture(render?.rootView?.getChildAt(0), it)
            host.runUntil(400)
            val lp = render!!.rootView.layoutParams as WindowManager.LayoutParams
            println("window at ${lp.x},${lp.y} scale ${render.rootView.scaleX}")
        }
        o["border"]?.split(',')?.forEach { method ->
            val engine = (render?.rootView?.getChildAt(0) as? FloatBorderView)?.engine ?: return@forEach
            val reply = engine.dartExecutor.invokeFromDart("com.sollenor.uncon/boarder", method)
            println("dart[mainFloat] calls $method -> ${if (reply.implemented) "success" else "notImplemented"}")
            host.runUntil(1000)
        }
        host.runUntil(end - System.currentTimeMillis())
        host.close()
        println("the device's video decoder was fed ${host.videoFed.size} packets")
    }

    /** A down at the first x:y, moves through the others, an up at the last. */
    private fun gesture(view: View?, points: String) {
        val xy = points.split(',').map { p -> p.split(':').map(String::toFloat) }
        val t = SystemClock.uptimeMillis()
        xy.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xy.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            view?.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
    }

    companion object {
        private val OPTIONS = setOf(
            "port", "fullscreen", "noAudio", "noControl", "enableDashboard", "startRecord", "recordPath",
            "recordName", "frameRate", "turnScreenOff", "scid"
        )

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("example.args", args.joinToString(" "))
            val result = JUnitCore().run(ExampleHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
