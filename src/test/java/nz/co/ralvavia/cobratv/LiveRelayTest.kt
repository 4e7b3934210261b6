/*
 * Drives the relay through the transcode channel's start and stop calls, serving generated
 * transport streams from a loopback server. Each test reads the relay the way a client would,
 * getting back track types and demuxed access units, and checks their spacing, order and encoding.
 * The last test drives the transcoder class directly to check frame dropping and where the config
 * bytes go. After each test, the relay is stopped and the server closed so that no relay carries
 * over into the next test.
 */
package nz.co.ralvavia.cobratv

import nz.co.ralvavia.cobratv.start.Codecs
import nz.co.ralvavia.cobratv.start.Dart
import nz.co.ralvavia.cobratv.transcode.HevcToH264Transcoder
import nz.co.ralvavia.cobratv.transcode.LiveTsDemuxer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * cobratv/transcode `start` / `stop`: the live cast relay, read back as a client would, with HEVC and
 * high-level H.264 through its transcoder.
 */
@RunWith(RobolectricTestRunner::class)
class LiveRelayTest {
    private val dart = Dart()
    private val server = Loopback()

    @After
    fun close() {
        // Stopping is harmless even after a test has already stopped the relay itself.
        dart.call("cobratv/transcode", "stop")
        server.close()
    }

    /** Starts the relay on [ts], sent as a live source, and reads what a client gets. */
    private fun relay(ts: ByteArray, units: Int = 80): Pair<List<Int?>, List<LiveTsDemuxer.AccessUnit>> {
        server.paced["/live.ts"] = ts
        // start replies with the relay's own URL; readRelay connects to it and returns the track
        // types and up to units access units.
        return dart.readRelay(dart.call("cobratv/transcode", "start", mapOf("url" to server.url("/live.ts"))).value as String, units)
    }

    @Test
    fun h264StreamIsRelayedWithItsTimestampSpacing() {
        val (tracks, units) = relay(TestMedia.ts(8))
        assertEquals(listOf(0x1B, 0x0F), tracks.take(2))
        val video = units.filter { it.kind == 0 }
        assertTrue(video.size > 10)
        // 3600 ticks at 90 kHz is 40 ms. The set holding only that value means every consecutive
        // pair of video units is spaced exactly that far apart.
        assertEquals(setOf(3600L), video.zipWithNext { a, b -> b.pts - a.pts }.toSet())
        assertTrue(units.any { it.kind == 1 })
    }

    @Test
    fun secondStartReplacesTheFirstAndStopCloses() {
        server.paced["/a.ts"] = TestMedia.ts(8)
        val first = dart.call("cobratv/transcode", "start", mapOf("url" to server.url("/a.ts"))).value as String
        val second = dart.call("cobratv/transcode", "start", mapOf("url" to server.url("/a.ts"))).value as String
        assertNotEquals(first, second)
        // A second start replaces the first relay, so the first URL can no longer be read.
        assertTrue(runCatching { Loopback.open(first).use { it.read() } }.isFailure)
        dart.call("cobratv/transcode", "stop")
        assertTrue(runCatching { Loopback.open(second).use { it.read() } }.isFailure)
        assertEquals("bad_args: url required", dart.call("cobratv/transcode", "start", emptyMap<String, Any>()).error)
    }

    @Test
    fun aClientThatDropsBeforeItsHeaderLeavesTheRelayServing() {
        server.paced["/live.ts"] = TestMedia.ts(8)
        val url = dart.call("cobratv/transcode", "start", mapOf("url" to server.url("/live.ts"))).value as String
        val u = java.net.URI(url)
        // Linger with a timeout of 0 makes close reset the connection, so this client drops before
        // it reads any header.
        java.net.Socket(u.host, u.port).apply { setSoLinger(true, 0) }.close()
        assertTrue(dart.readRelay(url).second.isNotEmpty())
    }

    @Test
    fun hevcLeavesTheRelayAsEncodedH264InPtsOrder() {
        val (types, units) = relay(TestMedia.ts(6, hevc = true), units = 150)
        assertEquals(0x1B, types.first())
        val video = units.filter { it.kind == 0 }
        assertTrue(video.size > 20)
        // Every video unit carries the test encoder's slice bytes, which shows it came out of the
        // transcoder and was not passed through.
        assertTrue(video.all { it.data.has(Codecs.encodedSlice) })
        assertEquals(setOf(3600L), video.zipWithNext { a, b -> b.pts - a.pts }.toSet())
        // Audio held back while the encoder runs is released in order beside the video.
        val audio = units.filter { it.kind == 1 }
        assertTrue(audio.size > 20 && audio.zipWithNext().all { (a, b) -> a.pts < b.pts })
        // The last audio unit may run ahead of the last video by at most 90000 ticks, which is one
        // second.
        assertTrue(audio.last().pts in video.first().pts..video.last().pts + 90_000)
    }

    @Test
    fun h264AboveLevel41IsTranscodedTo720pAndLevel40PassesThrough() {
        val (types, units) = relay(TestMedia.ts(4, level = 51, w = 1920, h = 1088), units = 150)
        assertEquals(listOf(0x1B, 0x0F), types.take(2))
        val high = units.filter { it.kind == 0 }
        assertTrue(high.isNotEmpty() && high.all { it.data.has(Codecs.encodedSlice) })
        // The unit holding a PPS also holds the SPS, and its coded size shows the 1920x1088 source
        // came out at 720p.
        assertEquals(1280 to 720, high.first { it.data.has(Codecs.h264Pps) }.data.spsSize())
        assertTrue(units.any { it.kind == 1 })
        // The relay is stopped between the two sources so that the level-40 run starts a fresh
        // relay.
        dart.call("cobratv/transcode", "stop")
        val plain = relay(TestMedia.ts(4, level = 40), units = 150).second.filter { it.kind == 0 }
        assertTrue(plain.isNotEmpty())
        assertFalse(plain.any { it.data.has(Codecs.encodedSlice) })
    }

    @Test
    fun framesCloserThanTheMinimumAreDroppedAndKeyFramesCarryTheConfig() {
        val out = ArrayList<Triple<ByteArray, Long, Boolean>>()
        // 320x240 in and out, 30 fps, 1 Mbit/s, and a minimum of 30000 µs between kept frames.
        val tc = HevcToH264Transcoder(ByteArray(8), "video/avc", 320, 240, 320, 240, 30, 1_000_000, 30_000L) { data, pts, key ->
            synchronized(out) { out += Triple(data, pts, key) }
        }
        assertTrue(tc.start())
        // 50 fps in: one frame every 1800 ticks (20 ms), for 1.5 s.
        for (i in 0 until 75) tc.feed(ByteArray(100), i * 1800L)
        // 75 frames at 20 ms, with every other one dropped, leaves 38 kept frames; waiting for 36
        // allows for frames still inside the codecs.
        dart.waitFor(5_000) { synchronized(out) { out.size >= 36 } }
        tc.release()
        // A second release must not throw.
        tc.release()
        val frames = synchronized(out) { out.toList() }
        assertEquals(setOf(3600L), frames.zipWithNext { a, b -> b.second - a.second }.toSet())
        // The encoder's config buffer is held back and goes in front of every key frame.
        val keys = frames.filter { it.third }
        // Keyframes come once a second, so 1.5 s of input holds two: one at the start and one
        // about a second in.
        assertEquals(2, keys.size)
        assertTrue(keys.all { it.first.size > Codecs.encodedSlice.size && it.first.has(Codecs.h264Pps) && it.first.has(Codecs.encodedSlice) })
        assertEquals(320 to 240, keys.first().first.spsSize())
        assertTrue(frames.filterNot { it.third }.all { it.first.contentEquals(Codecs.encodedSlice) })
    }
}
