package nz.co.ralvavia.cobratv

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import nz.co.ralvavia.cobratv.start.Codecs
import nz.co.ralvavia.cobratv.start.Dart
import nz.co.ralvavia.cobratv.start.Extractor
import nz.co.ralvavia.cobratv.transcode.LiveTsDemuxer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** cobratv/transcode `vodStart` and `vodLocalStart`: files served again as TS on a loopback URL. */
@RunWith(RobolectricTestRunner::class)
class VodRelayTest {
    private val printed = java.util.Collections.synchronizedList(ArrayList<String>())
    private val dart = Dart { printed += it; println(it) }
    private val server = Loopback()

    /**
     * Stops both relay kinds even where a test started neither, so no relay outlives its test, and
     * only then closes the server.
     */
    @After
    fun close() {
        dart.call("cobratv/transcode", "vodStop")
        dart.call("cobratv/transcode", "vodLocalStop")
        server.close()
    }

    /**
     * Answers the reply value as a URL string, or null when the call answers no relay.
     */
    private fun start(method: String, url: String): String? {
        val r = dart.call("cobratv/transcode", method, mapOf("url" to url))
        return r.value as String?
    }

    /** An H.264 track as a device's extractor reports it, its SPS and PPS in csd-0 and csd-1. */
    private fun avc() = MediaFormat.createVideoFormat("video/avc", 320, 240).apply {
        // The csd buffers carry a four-byte start code before each parameter set.
        setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + Codecs.h264Sps(30, 320, 240)))
        setByteBuffer("csd-1", java.nio.ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + Codecs.h264Pps))
    }

    @Test
    fun vodRemuxesH264AndAac() {
        server.routes["/m.ts"] = TestMedia.ts(30) to "video/mp2t"
        val url = start("vodStart", server.url("/m.ts"))!!
        val (types, units) = dart.readRelay(url)
        assertEquals(listOf(0x1B, 0x0F), types.take(2))
        val video = units.filter { it.kind == 0 }
        // Without encodedSlice, the H.264 frames were remuxed, not passed through the encoder.
        assertTrue(video.isNotEmpty() && video.none { it.data.has(Codecs.encodedSlice) })
        assertTrue(units.any { it.kind == 1 })
        assertEquals(true, dart.call("cobratv/transcode", "vodStop").value)
    }

    @Test
    fun lengthPrefixedH264At2997FpsIsRemuxedWithItsFrameStep() {
        val src = "http://127.0.0.1:1/avc.mp4"
        val video = avc().apply { setFloat(MediaFormat.KEY_FRAME_RATE, 29.97f) }
        // A 300-byte slice: its length prefix 00 00 01 2C reads like a start code.
        val nal = byteArrayOf(0x41) + ByteArray(299) { 0x55 }
        val samples = (0 until 900).map { i ->
            Extractor.Sample(byteArrayOf(0, 0, 1, 0x2C) + nal, 1_000_000L + i * 33_367L, if (i % 30 == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0, 0)
        }
        Extractor.add(src, listOf(video), samples)
        val frames = dart.readRelay(start("vodStart", src)!!).second.filter { it.kind == 0 }
        // Each frame holds the slice behind a real start code. The 00 00 01 2C prefix was read as
        // a length and replaced, not taken as a start code.
        assertTrue(frames.isNotEmpty() && frames.all { it.data.has(byteArrayOf(0, 0, 0, 1) + nal) })
        assertEquals(setOf(3003L), frames.zipWithNext { a, b -> b.dts - a.dts }.toSet())
    }

    @Test
    fun aStartOvertakenByAnotherIsStoppedAndVodStopStopsTheLast() {
        // The extractor reads the whole source first, at the paced rate: about a second.
        server.paced["/slow.ts"] = TestMedia.ts(8)
        // timeoutMs = 0 sends each start without waiting for its reply, and pass(300) lets time
        // run so the second start overtakes the first while its source is still arriving.
        repeat(2) {
            dart.call("cobratv/transcode", "vodStart", mapOf("url" to server.url("/slow.ts")), timeoutMs = 0)
            dart.pass(300)
        }
        val late = Regex("reply cobratv/transcode vodStart -> (null|\"(.*)\")")
        // Both replies arrive late as printed lines. The overtaken start answers null, or a string
        // the regex captures empty.
        assertTrue(dart.waitFor(10_000) { printed.count { late.matches(it) } == 2 })
        val urls = printed.mapNotNull { late.matchEntire(it)?.groupValues?.get(2) }.filter { it.isNotEmpty() }
        assertEquals(1, urls.size)
        dart.call("cobratv/transcode", "vodStop")
        // The printed reply escapes slashes as \/. After vodStop, connecting to or reading the
        // surviving URL must throw.
        assertTrue(runCatching { Loopback.open(urls.single().replace("\\/", "/")).use { it.read() } }.isFailure)
    }

    @Test
    fun hevcAbove720pIsTranscodedDownTo720p() {
        // At 1920x1088 the HEVC is above 720p, so the relay must decode it and re-encode it as
        // H.264.
        server.routes["/hevc.ts"] = TestMedia.ts(20, hevc = true, w = 1920, h = 1088) to "video/mp2t"
        val (types, units) = dart.readRelay(start("vodStart", server.url("/hevc.ts"))!!, units = 100)
        assertEquals(listOf(0x1B, 0x0F), types.take(2))
        val video = units.filter { it.kind == 0 }
        assertTrue(video.isNotEmpty() && video.all { it.data.has(Codecs.encodedSlice) })
        // The SPS comes from the unit that also carries the PPS, which is the encoder's codec
        // config.
        assertEquals(1280 to 720, video.first { it.data.has(Codecs.h264Pps) }.data.spsSize())
        assertTrue(units.any { it.kind == 1 })
    }

    @Test
    fun otherAudioGoesThroughTheAacTranscoder() {
        val src = "http://127.0.0.1:1/mp3.ts"
        val video = avc()
        val audio = MediaFormat.createAudioFormat("audio/mpeg", 48000, 2)
        // Video and audio samples interleave, with audio on track 1 one microsecond after each
        // frame and a sync video frame every 25.
        val samples = (0 until 1000).flatMap { i ->
            listOf(
                Extractor.Sample(byteArrayOf(0, 0, 0, 1, 0x65, 1, 2, 3), i * 40_000L, if (i % 25 == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0, 0),
                Extractor.Sample(ByteArray(64) { 7 }, i * 40_000L + 1, 0, 1),
            )
        }
        Extractor.add(src, listOf(video, audio), samples)
        val (types, units) = dart.readRelay(start("vodStart", src)!!, units = 400)
        assertEquals(listOf(0x1B, 0x0F), types.take(2))
        // The stand-in AAC encoder hands back the PCM it was given (an MP3 frame decodes to 1152
        // stereo samples), behind an ADTS header.
        val aac = units.filter { it.kind == 1 }
        // 7 + 1152 × 4 = 4615 bytes: an ADTS header in front of 1152 stereo samples of 16 bits.
        assertTrue("${units.size} ${aac.map { it.data.size }}", aac.isNotEmpty() && aac.all { it.data.size == 7 + 1152 * 4 && it.data[0] == 0xFF.toByte() })
    }

    @Test
    fun localFilesPlayNativelyUnlessDivx() {
        val native = File(dart.activity.filesDir, "a.ts").apply { writeBytes(TestMedia.ts(2)) }
        // A .ts file plays natively, so no relay is made and the answer is null.
        assertNull(start("vodLocalStart", native.path))
        val divx = File(dart.activity.filesDir, "b.avi").path
        val format = MediaFormat.createVideoFormat("video/divx", 320, 240)
        // The divx track has samples but no sync flags, and the relay must still re-encode it to
        // H.264.
        Extractor.add(divx, listOf(format), (0 until 1000).map { Extractor.Sample(ByteArray(50) { 1 }, it * 40_000L, 0, 0) })
        server.routes["/m.ts"] = TestMedia.ts(30) to "video/mp2t"
        // A VOD and a local relay run side by side.
        val vod = start("vodStart", server.url("/m.ts"))!!
        val local = start("vodLocalStart", divx)!!
        val (types, units) = dart.readRelay(local)
        assertEquals(0x1B, types.first())
        assertTrue(units.filter { it.kind == 0 }.all { it.data.has(Codecs.encodedSlice) })
        // The VOD relay started alongside must still serve units after the local one was read.
        assertTrue(dart.readRelay(vod).second.isNotEmpty())
        assertEquals(true, dart.call("cobratv/transcode", "vodLocalStop").value)
    }

    @Test
    fun badArgumentsAndUnopenableSources() {
        // An empty argument map is refused with an error starting bad_args, for both start
        // methods.
        assertTrue(dart.call("cobratv/transcode", "vodStart", emptyMap<String, Any>()).error!!.startsWith("bad_args"))
        assertTrue(dart.call("cobratv/transcode", "vodLocalStart", emptyMap<String, Any>()).error!!.startsWith("bad_args"))
        // The server answers 404 for an unknown path, so the relay cannot open it and answers
        // null.
        assertNull(start("vodStart", server.url("/missing.ts")))
    }

}
