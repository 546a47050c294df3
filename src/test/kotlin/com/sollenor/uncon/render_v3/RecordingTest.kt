/*
 * Checks that recording starts from the stream's first packets and keeps going across the switch
 * from the floating window to the full-screen activity. The file named by recordPath and
 * recordName must begin with the first two packets fed to the decoder, and must be at least as
 * long as the first ten fed packets together.
 */
package com.sollenor.uncon.render_v3

import com.sollenor.example.Host
import com.sollenor.example.sampleServer
import com.sollenor.uncon.render_v3.view.FloatBorderView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

/** Recording to recordPath/recordName (Robolectric's MediaMuxer writes the samples as they come). */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    @Test
    fun recordsFromTheConfigPacketOnAndKeepsTheFileThroughTheSwitchToFullScreen() {
        val dir = Files.createTempDirectory("record").toFile()
        val host = Host(sampleServer())
        host.open("startRecord" to true, "recordPath" to dir.path, "recordName" to "mirror.mp4")
        assertTrue(host.runUntil(20_000) { host.videoFed.size > 10 })
        val border = host.render!!.rootView.getChildAt(0) as FloatBorderView
        border.engine!!.dartExecutor.invokeFromDart("com.sollenor.uncon/boarder", "fullscreen")
        val fed = host.videoFed.size
        assertTrue(host.runUntil(10_000) { host.activity != null && host.videoFed.size > fed + 5 })
        host.close()

        val recorded = File(dir, "mirror.mp4").readBytes()
        // The first two fed packets joined must be the file's exact prefix; copyOf cuts the
        // recording to that length for the comparison.
        val start = host.videoFed[0] + host.videoFed[1]
        assertArrayEquals(start, recorded.copyOf(start.size))
        assertTrue(recorded.size >= host.videoFed.take(10).sumOf { it.size })
    }
}
