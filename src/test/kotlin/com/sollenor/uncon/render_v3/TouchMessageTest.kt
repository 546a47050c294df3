/*
 * Drives ScrcpyRenderViewTL with built MotionEvents over a loopback socket pair and reads each
 * 32-byte control message back by offset. The listener gets sizes 1080x2400 and 540x1200, so every
 * expected coordinate is the event's coordinate doubled. The test checks that a second finger
 * going down or up sends one message for that finger only, and that the held first finger is not
 * resent.
 */
package com.sollenor.uncon.render_v3

import android.util.Size
import android.view.MotionEvent
import android.view.View
import com.sollenor.uncon.render_v2.listener.ScrcpyRenderViewTL
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer

/** The 32-byte touch message and the view-to-video scaling of ScrcpyRenderViewTL. */
@RunWith(RobolectricTestRunner::class)
class TouchMessageTest {

    private fun pointer(id: Int) = MotionEvent.PointerProperties().apply { this.id = id; toolType = MotionEvent.TOOL_TYPE_FINGER }

    private fun coords(x: Float, y: Float) = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f }

    /**
     * Each Triple is a pointer id and its x and y; the trailing arguments set both precisions to 1
     * and every other field to zero.
     */
    private fun event(action: Int, vararg points: Triple<Int, Float, Float>) = MotionEvent.obtain(
        0, 0, action, points.size, points.map { pointer(it.first) }.toTypedArray(),
        points.map { coords(it.second, it.third) }.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0
    )

    @Test
    fun eachPointerGoesOutAsOneScaledMessageAndHeldPointersAreNotSentAgain() {
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val client = Socket(InetAddress.getLoopbackAddress(), server.localPort)
            val input = DataInputStream(server.accept().getInputStream())
            val listener = ScrcpyRenderViewTL(client, Size(1080, 2400), Size(540, 1200))
            val view = View(RuntimeEnvironment.getApplication())
            // readFully blocks until a whole 32-byte message has arrived, so each check reads
            // exactly one message.
            fun next() = ByteArray(32).also { input.readFully(it) }.let { ByteBuffer.wrap(it) }

            listener.onTouch(view, event(MotionEvent.ACTION_DOWN, Triple(0, 100f, 200f)))
            val down = next()
            assertEquals(listOf(2, 0), listOf(down.get(0).toInt(), down.get(1).toInt()))
            // The byte at 0 is the type and the byte at 1 the action (0 for down). The pointer id
            // is a long at 2. Pointer 0 at (100, 200) in the view arrives as (200, 400), because
            // each axis doubles from 540x1200 to 1080x2400.
            assertEquals(listOf(0L, 200L, 400L), listOf(down.getLong(2), down.getInt(10).toLong(), down.getInt(14).toLong()))
            // Bytes 18 to 23 hold the 1080x2400 size and a pressure of 1 for the event's pressure
            // of 1f.
            assertEquals(listOf(1080, 2400, 1), listOf(down.getShort(18).toInt(), down.getShort(20).toInt(), down.getShort(22).toInt()))
            assertEquals(listOf(0, 0), listOf(down.getInt(24), down.getInt(28)))

            // the second finger: only it goes out, as a plain down
            listener.onTouch(view, event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), Triple(0, 100f, 200f), Triple(1, 10f, 20f)))
            // The pointer index is shifted into the action, so pointer 1 (id 1, at (10, 20)) goes
            // out with action 0, not a pointer-down code, at (20, 40).
            val second = next()
            assertEquals(listOf(0L, 1L, 20L, 40L), listOf(second.get(1).toLong(), second.getLong(2), second.getInt(10).toLong(), second.getInt(14).toLong()))

            listener.onTouch(view, event(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), Triple(0, 100f, 200f), Triple(1, 12f, 22f)))
            val up = next()
            // Pointer-up becomes action 1 for id 1, at its last position (12, 22) doubled to (24,
            // 44).
            assertEquals(listOf(1L, 1L, 24L, 44L), listOf(up.get(1).toLong(), up.getLong(2), up.getInt(10).toLong(), up.getInt(14).toLong()))
            // No bytes are left waiting, so neither event sent a message for the still-held
            // pointer 0.
            assertEquals(0, input.available())
            client.close()
        }
    }
}
