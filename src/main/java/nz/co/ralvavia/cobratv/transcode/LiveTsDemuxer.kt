package nz.co.ralvavia.cobratv.transcode

import java.io.ByteArrayOutputStream

/**
 * Incremental MPEG-TS demuxer.
 *
 * TS bytes arrive in arbitrary chunks through [feed]. The PAT and PMT are
 * resolved on the fly, PES packets of the first video and first audio stream
 * are reassembled, and each complete elementary-stream access unit is emitted
 * through a [Sink] as soon as it is framed.
 */
class LiveTsDemuxer(private val sink: Sink) {

    companion object {
        /** Video track. */
        const val VIDEO = 0

        /** Audio track (MPEG audio / AAC / AC-3 / E-AC-3). */
        const val AUDIO = 1

        /** 188-byte MPEG-TS packets. */
        private const val PKT = 188

        /** MPEG-TS packet sync byte (0x47). */
        private const val SYNC = 0x47

        /** The MPEG-TS null PID; stuffing packets on it are skipped. */
        private const val NULL_PID = 0x1FFF

        /** AAC stream types (ADTS / LATM). */
        fun isAac(st: Int) = st == 0x0F || st == 0x11

        fun isAudio(st: Int) = st == 0x03 || st == 0x04 || st == 0x0F || st == 0x11 || st == 0x81 || st == 0x87
        fun isH264(st: Int) = st == 0x1B

        fun isHevc(st: Int) = st == 0x24

        fun isVideo(st: Int) = isH264(st) || isHevc(st) || st == 0x10 || st == 0x01 || st == 0x02 || st == 0xEA
    }

    /**
     * A fully-framed elementary-stream access unit.
     *
     * [data] is the raw elementary-stream payload (Annex-B for video).
     */
    class AccessUnit(
        val kind: Int,
        val pid: Int,
        val data: ByteArray,
        val pts: Long,
        val dts: Long,
        val keyframe: Boolean
    )

    /**
     * Receives demuxed access units from the incremental stream.
     */
    interface Sink {
        /** Fired once, the moment the PMT resolves which video/audio PIDs to route (before any [onAccessUnit]). */
        fun onProgram(video: Track?, audio: Track?)

        /** Fired for each framed access unit, in demux (roughly decode) order. */
        fun onAccessUnit(au: AccessUnit)
    }

    /**
     * A resolved PMT track; emitted via [Sink.onProgram] once the PMT is parsed.
     */
    data class Track(val pid: Int, val streamType: Int, val kind: Int)

    /**
     * started stays false until the first unit start, and buf is reused across units.
     */
    private class Pes {
        val buf = ByteArrayOutputStream(65536)
        var started = false
        fun reset() {
            buf.reset()
            started = false
        }
    }

    private var carry = EMPTY // partial trailing packet(s) awaiting more bytes
    private var pmtPid = -1
    private var video: Track? = null
    private var audio: Track? = null
    private var programSent = false
    private val videoPes = Pes()
    private val audioPes = Pes()

    /**
     * Push a chunk of elementary TS bytes in stream order. Emits any complete
     * access units framed by the chunk through the [Sink].
     *
     * Real stream TS may not be 188-aligned at a read boundary, so partial
     * trailing bytes are carried over to the next call and re-scanned; the
     * [SYNC] (0x47) check resyncs past any leading garbage.
     */
    fun feed(data: ByteArray, len: Int) {
        // Assemble carry + new bytes for a single sync scan.
        val src: ByteArray
        val srcLen: Int
        // With nothing carried, the caller's buffer is scanned directly and no copy is made.
        if (carry.isEmpty()) {
            src = data
            srcLen = len
        } else {
            src = ByteArray(carry.size + len)
            System.arraycopy(carry, 0, src, 0, carry.size)
            System.arraycopy(data, 0, src, carry.size, len)
            srcLen = src.size
        }
        var off = 0
        while (off + PKT <= srcLen) {
            if ((src[off].toInt() and 0xFF) != SYNC) {
                off++
                continue
            }
            onPacket(src, off)
            off += PKT
        }
        // The scan loop stops once fewer than 188 bytes remain, so the carry is always under 188
        // bytes and is re-scanned in front of the next chunk.
        carry = if (off >= srcLen) EMPTY else src.copyOfRange(off, srcLen)
    }

    /**
     * Flush any PES still open at end of input, emitting the final access unit
     * of each track. Call once after the last [feed].
     */
    fun end() {
        flush(videoPes, video)
        flush(audioPes, audio)
    }

    // ---- packet level ----

    private fun onPacket(p: ByteArray, off: Int) {
        val b1 = u(p, off + 1)
        if (b1 and 0x80 != 0) return // transport_error_indicator -> drop packet
        val pusi = b1 and 0x40 != 0 // payload_unit_start_indicator
        val pid = (b1 and 0x1F shl 8) or u(p, off + 2)
        if (pid == NULL_PID) return // NULL / stuffing packet -> skip (before PMT-pid routing)
        val b3 = u(p, off + 3)
        val afc = (b3 shr 4) and 0x03 // adaptation_field_control
        if (afc == 0 || afc == 2) return // no payload
        // Nonzero transport_scrambling_control means the payload cannot be parsed.
        if (b3 and 0xC0 != 0) return // scrambled
        var ps = off + 4
        // The byte at off+4 is the adaptation field length. For example, a length of 7 puts the
        // payload at off+12.
        if (afc == 3) ps = off + 5 + u(p, ps) // adaptation field present
        val end = off + PKT
        // An adaptation field that fills the packet leaves no payload.
        if (ps >= end) return

        when (pid) {
            0 -> {
                if (pusi) parsePat(p, ps, end)
            }
            // pmtPid stays -1 until the PAT is seen, so no real PID matches this branch before
            // then.
            pmtPid -> {
                if (pusi && pmtPid >= 0) parsePmt(p, ps, end)
            }
            else -> {
                video?.let {
                    if (pid == it.pid) {
                        onPes(videoPes, it, p, ps, end, pusi)
                        // A PID that matches video is never also routed to audio.
                        return
                    }
                }
                audio?.let {
                    if (pid == it.pid) onPes(audioPes, it, p, ps, end, pusi)
                }
            }
        }
    }

    /** Resolve the PMT PID from the PAT. */
    private fun parsePat(p: ByteArray, payload: Int, end: Int) {
        // Only a section that starts in this packet is read. Bytes that continue into later
        // packets are ignored.
        var o = payload + 1 + u(p, payload) // skip pointer_field
        if (o + 8 > end) return
        if (u(p, o) != 0x00) return // not PAT
        val sectionLen = ((u(p, o + 1) and 0x0F) shl 8) or u(p, o + 2)
        // The section length counts everything after the length field, including the 4-byte CRC.
        // For example, a length of 13 ends the program loop at o+12. The end is clamped to this
        // packet.
        val programsEnd = minOf(o + 3 + sectionLen - 4, end) // stop before CRC32
        o += 3 + 5 // section header(3) + reserved/version/section numbers(5)
        while (o + 4 <= programsEnd) {
            val program = (u(p, o) shl 8) or u(p, o + 1)
            val pid = ((u(p, o + 2) and 0x1F) shl 8) or u(p, o + 3)
            o += 4
            // Program number 0 maps the network PID, not a PMT, so it is skipped.
            if (program != 0) {
                pmtPid = pid
                break // first program
            }
        }
    }

    /**
     * Resolve the video/audio elementary PIDs from the PMT, then fire exactly once.
     *
     * The first parsed video stream and the first parsed audio stream are kept.
     */
    private fun parsePmt(p: ByteArray, payload: Int, end: Int) {
        // After the first successful PMT, repeated PMTs are ignored, so the routed tracks never
        // change.
        if (programSent) return
        var o = payload + 1 + u(p, payload)
        if (o + 12 > end) return
        if (u(p, o) != 0x02) return // not PMT
        val sectionLen = ((u(p, o + 1) and 0x0F) shl 8) or u(p, o + 2)
        val sectionEnd = minOf(o + 3 + sectionLen - 4, end)
        o += 3 + 9 // header(3) + program info(9)
        // program_info_length is the last two of the nine bytes just skipped.
        val progInfoLen = ((u(p, o - 2) and 0x0F) shl 8) or u(p, o - 1)
        o += progInfoLen
        while (o + 5 <= sectionEnd) {
            val st = u(p, o)
            val epid = ((u(p, o + 1) and 0x1F) shl 8) or u(p, o + 2)
            val esLen = ((u(p, o + 3) and 0x0F) shl 8) or u(p, o + 4)
            when {
                video == null && isVideo(st) -> video = Track(epid, st, VIDEO)
                audio == null && isAudio(st) -> audio = Track(epid, st, AUDIO)
            }
            o += 5 + esLen
        }
        // A PMT with neither a video nor an audio stream leaves programSent false, so a later PMT
        // is tried again.
        if (video != null || audio != null) {
            programSent = true
            sink.onProgram(video, audio)
        }
    }

    // ---- PES ----

    private fun onPes(pes: Pes, track: Track, p: ByteArray, payload: Int, end: Int, pusi: Boolean) {
        if (pusi) {
            // A PES is only known to be complete when the next unit starts on the same PID, so the
            // previous one is emitted here and the last one waits for end().
            if (pes.started) flush(pes, track)
            pes.reset()
            pes.started = true
        }
        // Payload seen before the first unit start on a PID is dropped, because its header is
        // missing.
        if (pes.started && payload < end) pes.buf.write(p, payload, end - payload)
    }

    private fun flush(pes: Pes, track: Track?) {
        // With no started PES or no resolved track, the buffer is discarded.
        if (!pes.started || track == null) {
            pes.reset()
            return
        }
        val bytes = pes.buf.toByteArray()
        pes.reset()
        // A PES header is at least 9 bytes: start code, stream id, length, two flag bytes and a
        // header length.
        if (bytes.size < 9) return
        if (u(bytes, 0) != 0x00 || u(bytes, 1) != 0x00 || u(bytes, 2) != 0x01) return
        val streamId = u(bytes, 3)
        // 0xC0..0xEF: audio 0xC0-0xDF / video 0xE0-0xEF; 0xBD (private stream 1) carries AC-3 and
        // E-AC-3
        if ((streamId < 0xC0 || streamId >= 0xF0) && streamId != 0xBD) return
        val flags2 = u(bytes, 6)
        // The top two bits of the second flags byte must be '10' for an MPEG-2 PES header.
        if (flags2 and 0xC0 != 0x80) return // MPEG-2 PES header
        // PTS_DTS_flags: 2 means PTS only and 3 means PTS and DTS. DTS falls back to PTS, and both
        // stay -1 when absent.
        val ptsDts = u(bytes, 7) shr 6
        val headerLen = u(bytes, 8)
        val payloadStart = 9 + headerLen
        if (payloadStart > bytes.size) return
        var pts = -1L
        var dts = -1L
        if (ptsDts >= 2 && bytes.size >= 14) {
            pts = readTs(bytes, 9)
            dts = pts
            if (ptsDts == 3 && bytes.size >= 19) dts = readTs(bytes, 14)
        }
        val es = if (payloadStart == 0) bytes else bytes.copyOfRange(payloadStart, bytes.size)
        val key = when {
            isHevc(track.streamType) -> hevcHasIrap(es)
            isH264(track.streamType) -> h264HasIdr(es)
            else -> track.kind == AUDIO // audio blocks are each decodable
        }
        sink.onAccessUnit(AccessUnit(track.kind, track.pid, es, pts, dts, key))
    }

    /** Reads a 33-bit PES timestamp (PTS/DTS) from the 5 bytes at [at]. */
    private fun readTs(d: ByteArray, at: Int): Long {
        val b0 = u(d, at)
        val b1 = u(d, at + 1)
        val b2 = u(d, at + 2)
        val b3 = u(d, at + 3)
        val b4 = u(d, at + 4)
        // Bits are taken as 3+8+7+8+7 = 33, and the marker bits are dropped.
        return ((b0 shr 1 and 0x07).toLong() shl 30) or
            (b1.toLong() shl 22) or
            ((b2 shr 1 and 0x7F).toLong() shl 15) or
            (b3.toLong() shl 7) or
            (b4 shr 1 and 0x7F).toLong()
    }

    // ---- lightweight Annex-B NAL scanning (keyframe detection) ----

    private fun h264HasIdr(es: ByteArray): Boolean {
        var found = false
        // The H.264 nal_unit_type is in the low 5 bits. Type 5 is an IDR slice.
        forEachNal(es) { at -> if (u(es, at) and 0x1F == 5) found = true }
        return found
    }

    private fun hevcHasIrap(es: ByteArray): Boolean {
        var found = false
        // The HEVC NAL type is in bits 1..6 of the first header byte. Types 16..23 are IRAP
        // pictures.
        forEachNal(es) { at -> val t = (u(es, at) shr 1) and 0x3F; if (t in 16..23) found = true }
        return found
    }

    /** Iterates the offset of each NAL header byte in an Annex-B stream. */
    private fun forEachNal(es: ByteArray, onNal: (Int) -> Unit) {
        val len = es.size
        var i = 0
        while (i + 3 < len) {
            if (u(es, i) == 0 && u(es, i + 1) == 0) {
                if (u(es, i + 2) == 1) {
                    onNal(i + 3)
                    i += 3
                    continue
                }
                // A 4-byte start code is matched only when a header byte follows it.
                if (i + 4 < len && u(es, i + 2) == 0 && u(es, i + 3) == 1) {
                    onNal(i + 4)
                    i += 4
                    continue
                }
            }
            i++
        }
    }
}

/** Unsigned byte at [i] as an Int. */
internal fun u(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF

/** Shared empty payload for an exhausted carry buffer (no per-feed alloc). */
internal val EMPTY = ByteArray(0)
