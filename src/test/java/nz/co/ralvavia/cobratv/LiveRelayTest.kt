package nz.co.ralvavia.cobratv

import nz.co.ralvavia.cobratv.start.Dart
import nz.co.ralvavia.cobratv.transcode.LiveTsDemuxer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** cobratv/transcode `start` / `stop`: the live cast relay, read back as a client would. */
@RunWith(RobolectricTestRunner::class)
class LiveRelayTest {
    private val dart = Dart()
    private val server = Loopback()

    @After
    fun close() {
        dart.call("cobratv/transcode", "stop")
        server.close()
    }

    /** Starts the relay on [path] and reads what a client gets. */
    private fun relay(path: String) =
        dart.readRelay(dart.call("cobratv/transcode", "start", mapOf("url" to server.url(path))).value as String, units = 80)

    @Test
    fun h264StreamIsRelayedWithItsTimestampSpacing() {
        server.paced["/live.ts"] = TestMedia.ts(8)
        val (tracks, units) = relay("/live.ts")
        assertEquals(listOf(0x1B, 0x0F), tracks.take(2))
        val video = units.filter { it.kind == 0 }
        assertTrue(video.size > 10)
        assertEquals(setOf(3600L), video.zipWithNext { a, b -> b.pts - a.pts }.toSet())
        assertTrue(units.any { it.kind == 1 })
    }

    @Test
    fun secondStartReplacesTheFirstAndStopCloses() {
        server.paced["/a.ts"] = TestMedia.ts(8)
        val first = dart.call("cobratv/transcode", "start", mapOf("url" to server.url("/a.ts"))).value as String
        val second = dart.call("cobratv/transcode", "start", mapOf("url" to server.url("/a.ts"))).value as String
        assertNotEquals(first, second)
        assertTrue(runCatching { Loopback.open(first).use { it.read() } }.isFailure)
        dart.call("cobratv/transcode", "stop")
        assertTrue(runCatching { Loopback.open(second).use { it.read() } }.isFailure)
        assertEquals("bad_args: url required", dart.call("cobratv/transcode", "start", emptyMap<String, Any>()).error)
    }
}
