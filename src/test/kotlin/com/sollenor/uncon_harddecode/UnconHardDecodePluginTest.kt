/*
 * Checks the plug-in's attach and detach on a FlutterEngine, and ScrcpyConfig.fromMap. Dart calls
 * are made with invokeFromDart, and the returned Reply records whether it was answered and whether
 * a handler implemented it. fromMap is checked once with every key present and correctly typed,
 * and once with wrong keys or types that must each give a default.
 */
package com.sollenor.uncon_harddecode

import com.sollenor.uncon.render_v3.foundation.ScrcpyConfig
import com.sollenor.uncon.render_v3.helper.L
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnconHardDecodePluginTest {

    @Test
    fun attachedPluginAnswersOtherMethodsNotImplementedAndDetachDropsTheHandler() {
        val app = RuntimeEnvironment.getApplication()
        val engine = FlutterEngine(app)
        val binding = FlutterPlugin.FlutterPluginBinding(app, engine)
        val plugin = UnconHardDecodePlugin()
        plugin.onAttachedToEngine(binding)
        // Attaching must store this engine's messenger in L.binaryMessenger.
        assertSame(engine.dartExecutor, L.binaryMessenger)

        // close_float_window must be answered as not implemented.
        val reply = engine.dartExecutor.invokeFromDart("uncon_harddecode", "close_float_window")
        assertTrue(reply.answered)
        assertFalse(reply.implemented)

        plugin.onDetachedFromEngine(binding)
        // After detach the channel has no handler, so even open_float_window is answered as not
        // implemented.
        val afterDetach = engine.dartExecutor.invokeFromDart("uncon_harddecode", "open_float_window", mapOf("port" to 1))
        assertFalse(afterDetach.implemented)
    }

    @Test
    fun fromMapReadsEveryKey() {
        val config = ScrcpyConfig.fromMap(
            mapOf(
                "port" to 27183, "noAudio" to true, "noControl" to true, "fullscreen" to true,
                "turnScreenOff" to true, "enableDashboard" to true, "scid" to "1a2b", "recordPath" to "/r",
                "recordName" to "a.mp4", "frameRate" to 30, "startRecord" to true
            )
        )
        assertEquals(27183, config.port)
        assertTrue(config.noAudio && config.noControl && config.fullScreen && config.turnScreenOff)
        assertTrue(config.enableDashboard && config.startRecord)
        assertEquals(listOf("1a2b", "/r", "a.mp4"), listOf(config.scid, config.recordPath, config.recordName))
        assertEquals(30, config.frameRate)
    }

    @Test
    fun fromMapFallsBackOnMissingOrWronglyTypedValues() {
        // Each entry is wrong: a Long port, the key "fullScreen" instead of "fullscreen", strings
        // where a Boolean and an Int are read, and an Int for scid.
        val config = ScrcpyConfig.fromMap(
            mapOf("port" to 27183L, "fullScreen" to true, "noAudio" to "true", "frameRate" to "30", "scid" to 7)
        )
        assertEquals(-1, config.port)
        // This stays false because fromMap reads only the lowercase key "fullscreen".
        assertFalse(config.fullScreen)
        assertFalse(config.noAudio)
        // A frameRate that is not an Int falls back to 60.
        assertEquals(60, config.frameRate)
        assertEquals("", config.scid)
    }
}
