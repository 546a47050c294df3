package com.sollenor.example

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
 * key=value, runs Android's main looper for `seconds` and prints what each engine's Dart side
 * received. The server prints what it sent and received.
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
        host.runUntil((o["seconds"]?.toLong() ?: 5) * 1000)
        host.close()
        println("the device's video decoder was fed ${host.videoFed.size} packets")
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
