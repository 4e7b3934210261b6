package nz.co.ralvavia.cobratv.exoplayer

import java.io.File
import java.io.RandomAccessFile

/**
 * Pure-JVM duration prober for plain MPEG-TS bytes (in-memory chunks or files). All IO is lazy and
 * bounded to a head and a tail window; every failure degrades to 0.
 *
 * The duration is the span between the first and last PCR (PTS fallback) of a single pid. A
 * discontinuity on that pid, a clock span above the size-derived cap or any malformed input yields 0.
 */
object TsProbe {

    private const val PKT = 188
    private const val SYNC = 0x47 // 71
    private const val SYNC_SEARCH_BYTES = 4 * 1024 // bounded re-lock window
    private const val SYNC_STRIDES = 3 // need sync + 3 more lock packets
    private const val MIN_LOCK_BYTES = PKT * (1 + SYNC_STRIDES) // 752
    private const val SLICE_BYTES = 512 * 1024 // read slice for the head/tail scans
    // Size of the head and of the tail window that are probed.
    private const val MAX_PROBE_BYTES = 4L * 1024 * 1024

    // Malformed clock must never commit a wild duration (12h ceiling).
    private const val MAX_SANE_MS = 12L * 60 * 60 * 1000
    // Bitrate floor used to derive the span cap from the byte size.
    private const val MIN_BITRATE_BPS = 500_000L // 500 kbps
    // Above this size the cap is simply MAX_SANE_MS, keeping `sizeBytes * 8000` far from overflow.
    private const val CAP_ARITHMETIC_SAFE_BYTES = 1L shl 40
    // PCR/PTS are 33-bit 90kHz clocks: they wrap every 2^33 ticks (~26.5h).
    private const val CLOCK_WRAP_TICKS = 1L shl 33
    private const val TICKS_PER_MS = 90L
    // MPEG-TS null packet id, never carries stamps.
    private const val NULL_PID = 0x1FFF

    private const val KIND_PCR = 0 // 33-bit 90kHz PCR base, ticks/90 = ms
    private const val KIND_PTS = 1 // 33-bit PTS, ticks/90 = ms

    private const val ANY = -1
    private val EMPTY = ByteArray(0)

    /** First..last clock span of the passed buffers, in ms. Errors degrade to 0. */
    fun spanMs(chunks: List<ByteArray>): Long = runCatching {
        // Copies the list, not the arrays, so list changes during the scan are not seen.
        val snapshot = ArrayList(chunks)
        if (snapshot.isEmpty()) 0L else spanOf(ChunkBytes(snapshot))
    }.getOrElse { 0L }

    /** File duration via [RandomAccessFile]; never slurps the whole file. Errors degrade to 0. */
    fun fileDurationMs(file: File): Long = runCatching {
        if (!file.isFile) return@runCatching 0L
        // Fewer than 752 bytes cannot hold the four packets needed to lock.
        if (file.length() < MIN_LOCK_BYTES) return@runCatching 0L
        RandomAccessFile(file, "r").use { raf -> spanOf(FileBytes(raf)) }
    }.getOrElse { 0L }

    /** Span between the pid's first and last PCR (PTS fallback), clamped to the size-derived cap. */
    private fun spanOf(sb: Bytes): Long {
        // Chunk sources reach here without the size check fileDurationMs does.
        if (sb.size < MIN_LOCK_BYTES) return 0L
        val cap = capMs(sb.size)
        if (cap <= 0L) return 0L

        val pkt = Pkt()
        val head = Head()
        val first = firstStamp(sb, pkt, head) ?: return 0L
        // ptsOff stays at the pid's first PTS packet even when a smaller PTS later replaces the
        // stamp.
        val firstOffset = if (first.kind == KIND_PCR) head.pcrOff else head.ptsOff
        // A discontinuity on the pinned pid after the first stamp breaks the span. One at or
        // before that offset is tolerated.
        val discAt = head.discAt[first.pid]
        if (discAt != null && discAt > firstOffset) return 0L
        val tail = Tail()
        val last = lastStamp(sb, pkt, first.pid, first.kind, firstOffset, tail) ?: return 0L
        if (tail.disc) return 0L // timeline broke before any complete span -> 0
        var ticks = last.ticks - first.ticks
        // A negative difference means the clock wrapped once. Example: first 2^33-900, last 900
        // gives -2^33+1800, then 1800 ticks = 20 ms.
        if (ticks < 0L) {
            ticks += CLOCK_WRAP_TICKS
            if (ticks < 0L || ticks / TICKS_PER_MS > cap) return 0L
        }
        val durationMs = ticks / TICKS_PER_MS
        if (durationMs < 0L || durationMs > cap) return 0L
        return durationMs
    }

    private fun capMs(sizeBytes: Long): Long {
        if (sizeBytes <= 0L) return 0L
        return if (sizeBytes > CAP_ARITHMETIC_SAFE_BYTES) MAX_SANE_MS
        else minOf(MAX_SANE_MS, sizeBytes * 8000 / MIN_BITRATE_BPS)
    }

    private class Stamp(val pid: Int, val kind: Int, val ticks: Long)

    private class Tail { var best: Stamp? = null; var disc = false }
    private class Head(
        var pcr: Stamp? = null, var pcrOff: Long = 0, var pts: Stamp? = null, var ptsOff: Long = 0,
        val discAt: HashMap<Int, Long> = HashMap(),
    )

    private class Pkt(
        var pid: Int = -1, var disc: Boolean = false, var hasStamp: Boolean = false, var kind: Int = -1,
        var ticks: Long = 0,
    )

    /** Source-neutral byte window. Offsets are absolute. */
    private interface Bytes {
        val size: Long
        fun read(at: Long, len: Int): ByteArray
    }

    /** Byte window over a list of in-memory chunks, read without concatenating them. */
    private class ChunkBytes(private val chunks: List<ByteArray>) : Bytes {
        override val size: Long = chunks.sumOf { it.size.toLong() }
        override fun read(at: Long, len: Int): ByteArray {
            if (at < 0L) return EMPTY
            // Clamps the request to the bytes left after at. A request past the end gives EMPTY.
            val want64 = minOf(len.toLong(), size - at)
            if (want64 <= 0L) return EMPTY
            val want = want64.toInt()
            val dst = ByteArray(want)
            var got = 0
            var skip = at
            for (c in chunks) {
                val clen = c.size
                if (got >= want) break
                // Skips whole chunks that lie before at.
                if (skip >= clen) { skip -= clen; continue }
                val start = skip.toInt()
                val n = minOf(clen - start, want - got)
                System.arraycopy(c, start, dst, got, n)
                got += n
                skip = 0
            }
            return dst
        }
    }

    /** Random-access window over a [RandomAccessFile]; seek+readFully, never slurps the whole file. */
    private class FileBytes(private val raf: RandomAccessFile) : Bytes {
        override val size: Long = raf.length()
        override fun read(at: Long, len: Int): ByteArray {
            if (at < 0L) return EMPTY
            val want = minOf(len.toLong(), size - at).toInt()
            if (want <= 0) return EMPTY
            val dst = ByteArray(want)
            raf.seek(at)
            // If the file shrank after size was read, readFully throws. fileDurationMs catches it
            // and returns 0.
            raf.readFully(dst)
            return dst
        }
    }

    /**
     * First PCR in the bounded head window; if none, the earliest PTS of the first PTS pid. The
     * stamp's absolute offset is recorded in [head].
     */
    private fun firstStamp(sb: Bytes, pkt: Pkt, head: Head): Stamp? {
        val n = minOf(sb.size, MAX_PROBE_BYTES)
        var pos = 0L
        while (pos < n) {
            val want = minOf(SLICE_BYTES.toLong(), n - pos)
            // A head remainder shorter than one lock window is not scanned.
            if (want < MIN_LOCK_BYTES) break
            // want <= SLICE_BYTES fits Int; only the probed prefix is materialised.
            val buf = sb.read(pos, want.toInt())
            // Short read => stop; never scan a partial slice as real packets.
            if (buf.size < MIN_LOCK_BYTES) break
            scanHead(buf, pos, pkt, head)
            // A PCR in any head slice wins over every PTS seen. The PTS fallback only applies
            // after the whole head window has no PCR.
            head.pcr?.let { return it }
            pos += want
        }
        return head.pts
    }

    /**
     * Last stamp of the pinned pid, reading tail slices from the end backwards. A discontinuity
     * after [firstOffset] aborts.
     */
    private fun lastStamp(sb: Bytes, pkt: Pkt, pid: Int, kind: Int, firstOffset: Long, tail: Tail): Stamp? {
        // For sources of 4 MiB or less this is 0, so head and tail windows cover the same bytes.
        val start = (sb.size - minOf(sb.size, MAX_PROBE_BYTES)).coerceAtLeast(0L)
        var hi = sb.size
        while (hi > start) {
            val want = minOf(SLICE_BYTES.toLong(), hi - start)
            if (want < MIN_LOCK_BYTES) break
            // want <= SLICE_BYTES fits Int; probe window never exceeds the tail window.
            val lo = hi - want
            val buf = sb.read(lo, want.toInt())
            if (buf.size < MIN_LOCK_BYTES) break // short read => stop
            // Slices are contiguous and walk toward the start. A packet straddling two slices is
            // parsed in neither.
            hi = lo
            scanTail(buf, lo, pkt, pid, kind, firstOffset, tail)
            if (tail.disc) return null
            // The slice nearest the end that holds a stamp decides. Earlier slices are never read.
            tail.best?.let { return it }
        }
        return null
    }

    /** Records the first PCR, the earliest PTS of the first PTS pid and the last discontinuity offset per pid. */
    private fun scanHead(buf: ByteArray, base: Long, pkt: Pkt, head: Head) {
        var p = lockSync(buf, 0)
        if (p < 0) return
        // Only whole packets are parsed. A trailing partial packet is ignored.
        while (p + PKT <= buf.size) {
            // Sync was lost here, so re-lock from this offset instead of stepping a fixed 188.
            if (buf[p].toInt() and 0xFF != SYNC) { p = lockSync(buf, p); if (p < 0) break; continue }
            if (readPacket(buf, p, /* wantKind = */ ANY, pkt)) {
                val a = base + p // absolute offset of this packet
                if (pkt.disc) head.discAt[pkt.pid] = a
                if (pkt.hasStamp) {
                    if (pkt.kind == KIND_PCR) {
                        if (head.pcr == null) { head.pcr = Stamp(pkt.pid, KIND_PCR, pkt.ticks); head.pcrOff = a }
                    } else {
                        val prev = head.pts
                        if (prev == null) { head.pts = Stamp(pkt.pid, KIND_PTS, pkt.ticks); head.ptsOff = a }
                        else if (pkt.pid == prev.pid && pkt.ticks < prev.ticks) { // earliest PTS wins
                            head.pts = Stamp(pkt.pid, KIND_PTS, pkt.ticks)
                        }
                    }
                }
            }
            p += PKT
        }
    }

    /**
     * Scan the pid's stamps forward through one slice; abort on a discontinuity of that pid after
     * [firstOffset] (one at or before the first stamp is tolerated, as in the head).
     * kind==PCR => keep the last stamp, kind==PTS => keep the largest.
     */
    private fun scanTail(buf: ByteArray, base: Long, pkt: Pkt, pid: Int, kind: Int, firstOffset: Long, tail: Tail) {
        var p = lockSync(buf, 0)
        if (p < 0) return
        while (p + PKT <= buf.size) {
            if (buf[p].toInt() and 0xFF != SYNC) { p = lockSync(buf, p); if (p < 0) break; continue }
            if (readPacket(buf, p, /* wantKind = */ kind, pkt) && pkt.pid == pid) {
                // A discontinuity past the first stamp aborts the whole probe, not just this
                // slice.
                if (pkt.disc && base + p > firstOffset) { tail.disc = true; break } // no complete span across a break
                if (pkt.hasStamp && pkt.kind == kind) {
                    val prev = tail.best
                    // For PCR the latest in stream order wins. PTS can arrive out of order, so the
                    // largest wins.
                    if (prev == null || kind == KIND_PCR || pkt.ticks > prev.ticks) {
                        tail.best = Stamp(pid, kind, pkt.ticks)
                    }
                }
            }
            p += PKT
        }
    }

    /** Lowest offset >= from with four consecutive plausible TS packet headers (bounded search). */
    private fun lockSync(buf: ByteArray, from: Int): Int {
        if (from < 0) return -1
        // Limiting x to size-752 keeps x + 3*PKT + 3 inside the buffer for every stride check.
        val stop = buf.size - MIN_LOCK_BYTES
        if (stop < 0) return -1
        // Only 4 KiB past from is searched. Longer garbage ends the scan of this slice.
        val last = minOf(from + SYNC_SEARCH_BYTES, stop)
        var x = from
        outer@ while (x <= last) {
            if (buf[x].toInt() and 0xFF == SYNC && plausibleHeader(buf, x)) {
                var k = 1
                while (k < SYNC_STRIDES + 1) {
                    val q = x + k * PKT
                    if (buf[q].toInt() and 0xFF != SYNC) { x++; continue@outer }
                    // Each later stride packet must be individually plausible, not merely a 0x47 byte.
                    if (!plausibleHeader(buf, q)) { x++; continue@outer }
                    k++
                }
                return x
            }
            x++
        }
        return -1
    }

    /** Cheap lock header check: no transport error indicator and a legal adaptation_field_control. */
    private fun plausibleHeader(buf: ByteArray, q: Int): Boolean {
        if (buf[q + 1].toInt() and 0x80 != 0) return false // Transport Error Indicator
        val afc = (buf[q + 3].toInt() shr 4) and 0x03
        return afc != 0 // adaptation_field_control 00 is illegal
    }

    /**
     * Parse one packet into [out] (reused, no allocation). A PCR is parsed unless [wantKind] is PTS,
     * a PTS unless [wantKind] is PCR. Returns false only for structurally unusable packets.
     */
    private fun readPacket(buf: ByteArray, p: Int, wantKind: Int, out: Pkt): Boolean {
        // Fields are cleared first so a rejected packet never carries the previous packet's
        // values.
        out.pid = -1; out.disc = false; out.hasStamp = false; out.kind = -1; out.ticks = 0
        if (p < 0 || p + PKT > buf.size) return false
        if (buf[p].toInt() and 0xFF != SYNC) return false
        // Transport Error Indicator
        if (buf[p + 1].toInt() and 0x80 != 0) return false
        val pid = ((buf[p + 1].toInt() and 0x1F) shl 8) or (buf[p + 2].toInt() and 0xFF)
        if (pid == NULL_PID) return false // null packet carries no stamps
        val afc = (buf[p + 3].toInt() shr 4) and 0x03
        val scrambled = buf[p + 3].toInt() and 0xC0 != 0
        out.pid = pid
        val payloadUnitStart = buf[p + 1].toInt() and 0x40 != 0
        val payloadOffset: Int
        if (afc == 2 || afc == 3) {
            val afLen = buf[p + 4].toInt() and 0xFF
            // The whole adaptation field must fit the packet.
            if (5 + afLen > PKT) return false
            if (afLen >= 1) {
                val flags = buf[p + 5].toInt() and 0xFF
                if (flags and 0x80 != 0) out.disc = true // discontinuity_indicator, bit 7
                val hasPcr = flags and 0x10 != 0 // PCR_flag, bit 4
                // afLen >= 7 covers the flags byte plus the six PCR bytes. Returning here means a
                // PCR packet never also yields a PTS unless only PTS is wanted.
                if (wantKind != KIND_PTS && hasPcr && afLen >= 7) {
                    val b = p + 6 // PCR bytes after flags
                    // The 33-bit PCR base is bytes b..b+3 shifted left by one plus the top bit of
                    // b+4; the 9-bit 27 MHz extension is ignored, so ticks stay 90 kHz. Example:
                    // 00 00 00 01 80 gives base 3.
                    val base = ((buf[b].toLong() and 0xFF) shl 25) or ((buf[b + 1].toLong() and 0xFF) shl 17) or
                        ((buf[b + 2].toLong() and 0xFF) shl 9) or ((buf[b + 3].toLong() and 0xFF) shl 1) or
                        ((buf[b + 4].toLong() shr 7) and 1)
                    out.hasStamp = true
                    out.kind = KIND_PCR
                    out.ticks = base
                    return true
                }
            }
            payloadOffset = p + 5 + afLen
        } else {
            payloadOffset = p + 4
        }
        if (wantKind == KIND_PCR) return true // only PCR wanted -> no PTS parse
        if (scrambled) return true // scrambled payload carries no readable PES header
        // A leading PTS can only start a PES packet; not PUSI or no payload => no stamp.
        if (!payloadUnitStart || (afc != 1 && afc != 3)) return true
        // The PES header up to the last PTS byte (payloadOffset + 13) must lie inside the packet.
        if (payloadOffset + 14 > p + PKT) return true
        // PES start code 00 00 01, stream_id, PES_packet_length (2 bytes, skipped), the two
        // optional-header flag bytes, header length, then the 5-byte PTS field.
        // A PES without a PTS must not emit a stamp; that is still a structural success.
        val pes = payloadOffset
        if (buf[pes].toInt() and 0xFF != 0x00) return true
        if (buf[pes + 1].toInt() and 0xFF != 0x00) return true
        if (buf[pes + 2].toInt() and 0xFF != 0x01) return true
        // stream_id: audio (C0..DF) or video (E0..EF) only.
        val streamId = buf[pes + 3].toInt() and 0xFF
        if (streamId !in 0xC0..0xDF && streamId !in 0xE0..0xEF) return true
        // '10' marker bits, then PTS_DTS_flags (top two bits of pes+7) must include a PTS.
        if ((buf[pes + 6].toInt() and 192) != 128) return true
        // PTS_DTS_flags 2 (PTS) or 3 (PTS+DTS) carry a PTS. 0 and 1 do not.
        if ((buf[pes + 7].toInt() shr 6) and 3 < 2) return true
        val pts = pes + 9
        val a = (buf[pts].toLong() shr 1) and 7
        val b = buf[pts + 1].toLong() and 0xFF
        val c = (buf[pts + 2].toLong() shr 1) and 0x7F
        val d = buf[pts + 3].toLong() and 0xFF
        val e = (buf[pts + 4].toLong() shr 1) and 0x7F
        out.hasStamp = true
        out.kind = KIND_PTS
        // 3+8+7+8+7 bits give the 33-bit PTS with its marker bits removed. Example: a=0, b=0, c=0,
        // d=1, e=2 gives 130 ticks.
        out.ticks = (a shl 30) or (b shl 22) or (c shl 15) or (d shl 7) or e
        return true
    }
}
