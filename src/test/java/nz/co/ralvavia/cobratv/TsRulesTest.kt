/*
 * Checks the TS demuxer, muxer, duration probe and HEVC SPS parser on streams built by TestMedia.
 * Most tests build a stream, patch some of its bytes in place, then run it back through the demux
 * helper. That helper records the stream types of each program and every access unit. The tests
 * then compare counts, PTS values and payload sizes against an unpatched or differently chunked
 * reading.
 */
package nz.co.ralvavia.cobratv

import nz.co.ralvavia.cobratv.exoplayer.TsProbe
import nz.co.ralvavia.cobratv.start.Codecs
import nz.co.ralvavia.cobratv.transcode.HevcSps
import nz.co.ralvavia.cobratv.transcode.LiveTsDemuxer
import nz.co.ralvavia.cobratv.transcode.TsMuxer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The transport-stream rules the relays rest on. */
class TsRulesTest {
    /**
     * Feeds the stream in pieces of [chunk] bytes, with a shorter last piece, then calls end() so
     * a unit still held at the end is flushed. Each onProgram call adds a video and audio pair to
     * types, so callers take(2) to check the first program only.
     */
    private fun demux(ts: ByteArray, chunk: Int): Pair<List<Int?>, List<LiveTsDemuxer.AccessUnit>> {
        val types = ArrayList<Int?>()
        val units = ArrayList<LiveTsDemuxer.AccessUnit>()
        val d = LiveTsDemuxer(object : LiveTsDemuxer.Sink {
            override fun onProgram(video: LiveTsDemuxer.Track?, audio: LiveTsDemuxer.Track?) { types += listOf(video?.streamType, audio?.streamType) }
            override fun onAccessUnit(au: LiveTsDemuxer.AccessUnit) { units += au }
        })
        for (at in ts.indices step chunk) { val part = ts.copyOfRange(at, minOf(ts.size, at + chunk)); d.feed(part, part.size) }
        d.end()
        return types to units
    }

    @Test
    fun demuxerFramesTheSameAcrossAnyChunking() {
        val ts = TestMedia.ts(2)
        val (types, whole) = demux(ts, ts.size)
        // 97 does not divide 188, so packet and PES boundaries fall inside the pieces, and the
        // framing must still match the single-piece reading.
        val (_, pieces) = demux(ts, 97)
        assertEquals(listOf(0x1B, 0x0F), types.take(2))
        assertEquals(50, whole.count { it.kind == 0 })
        assertEquals(whole.map { it.kind to it.pts }, pieces.map { it.kind to it.pts })
        assertEquals(whole.map { it.data.size }, pieces.map { it.data.size })
        // The stream comes back with its first PTS at 90 000 ticks, so subtracting that recovers
        // the keyframes at frame 0 and frame 25 (25 × 3600 = 90 000).
        assertEquals(listOf(0L, 25 * 3600L), whole.filter { it.kind == 0 && it.keyframe }.map { it.pts - 90_000 })
    }

    @Test
    fun ac3OnPrivateStream1IsDemuxed() {
        val ts = TestMedia.ts(2)
        for (at in ts.indices step 188) {
            val pid = ((ts[at + 1].toInt() and 0x1F) shl 8) or (ts[at + 2].toInt() and 0xFF)
            // Matches stream_type 0x0F followed by the PID 0x101 with its reserved bits (E1 01)
            // and retypes that entry as 0x81. Stopping at at + 185 keeps i + 2 inside the packet.
            if (pid == TsMuxer.PMT_PID) for (i in at + 4 until at + 185) {
                if (ts[i] == 0x0F.toByte() && ts[i + 1] == 0xE1.toByte() && ts[i + 2] == 0x01.toByte()) ts[i] = 0x81.toByte()
            }
            // AC-3 goes in PES packets with the private stream 1 id.
            if (pid == TsMuxer.AUDIO_PID && ts[at + 1].toInt() and 0x40 != 0) {
                // Skips the adaptation field when its flag is set (its length byte plus one), so
                // payload + 3 is the stream_id after the 00 00 01 prefix.
                val payload = at + 4 + if (ts[at + 3].toInt() and 0x20 != 0) 1 + (ts[at + 4].toInt() and 0xFF) else 0
                ts[payload + 3] = 0xBD.toByte()
            }
        }
        val (types, units) = demux(ts, ts.size)
        assertEquals(listOf(0x1B, 0x81), types.take(2))
        // The unpatched stream, read in 188-byte pieces, gives the expected audio count, so
        // relabelling must lose no audio unit.
        assertEquals(demux(TestMedia.ts(2), 188).second.count { it.kind == 1 }, units.count { it.kind == 1 })
    }

    @Test
    fun probeSpanToleratesADiscontinuityAtTheFirstPcrOnly() {
        val ts = TestMedia.ts(4)
        // Keeps packets whose adaptation field is present, non-empty and has the PCR flag. Byte 5
        // holds the flags, and setting 0x80 there marks a discontinuity.
        val pcrs = (ts.indices step 188).filter { ts[it + 3].toInt() and 0x20 != 0 && ts[it + 4] != 0.toByte() && ts[it + 5].toInt() and 0x10 != 0 }
        ts[pcrs.first() + 5] = (ts[pcrs.first() + 5].toInt() or 0x80).toByte()
        // 3960 ms is 99 frame steps of 40 ms, the first-to-last frame distance in 4 s at 25 fps. A
        // discontinuity on the first PCR leaves that intact, but a second one drops the span to 0.
        assertEquals(3960L, TsProbe.spanMs(listOf(ts)))
        ts[pcrs[50] + 5] = (ts[pcrs[50] + 5].toInt() or 0x80).toByte()
        assertEquals(0L, TsProbe.spanMs(listOf(ts)))
    }

    @Test
    fun muxerWritesPsiPesAndContinuityThatReadBack() {
        val out = java.io.ByteArrayOutputStream()
        val mux = TsMuxer { out.write(it) }
        mux.configure(0x1B, 0x0F)
        val video = byteArrayOf(0, 0, 0, 1, 0x65) + ByteArray(1000) { 0x55 }
        for (i in 0 until 20) {
            mux.writeVideo(LiveTsDemuxer.AccessUnit(0, 0x100, video, 5_000 + i * 3600L, 5_000 + i * 3600L, i == 0))
            mux.writeAudio(LiveTsDemuxer.AccessUnit(1, 0x101, TestMedia.adts(), 5_000 + i * 3600L, -1, false))
        }
        val ts = out.toByteArray()
        // Every TS packet is 188 bytes, so the output must be a whole number of them.
        assertEquals(0, ts.size % 188)
        // Continuity counters step by one per payload packet on each PID.
        val cc = HashMap<Int, Int>()
        for (at in ts.indices step 188) {
            assertEquals(0x47, ts[at].toInt())
            val pid = ((ts[at + 1].toInt() and 0x1F) shl 8) or (ts[at + 2].toInt() and 0xFF)
            val c = ts[at + 3].toInt() and 0x0F
            // The first packet on a PID only seeds the counter. Each later one must be the
            // previous value plus one, wrapping from 15 to 0.
            cc[pid]?.let { assertEquals("pid $pid", (it + 1) and 0x0F, c) }
            cc[pid] = c
        }
        val (types, units) = demux(ts, ts.size)
        assertEquals(listOf(0x1B, 0x0F), types.take(2))
        val v = units.filter { it.kind == 0 }
        assertEquals(20, v.size)
        // Rebased to start one second in; the access unit delimiter is put in front.
        assertEquals(90_000L, v.first().pts)
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte()) + video, v.first().data)
        assertEquals(20, units.count { it.kind == 1 })
    }

    @Test
    fun hevcSpsDimensions() {
        assertEquals(HevcSps.Size(1280, 720), HevcSps.dimensions(TestMedia.hevcSps(1280, 720)))
        // An H.264 SPS, a three-byte stub and an 8x8 picture are all rejected with null.
        assertNull(HevcSps.dimensions(Codecs.h264Sps(40, 320, 240)))
        assertNull(HevcSps.dimensions(byteArrayOf(0x42, 0x01, 0x01)))
        assertNull(HevcSps.dimensions(TestMedia.hevcSps(8, 8)))
    }
}
