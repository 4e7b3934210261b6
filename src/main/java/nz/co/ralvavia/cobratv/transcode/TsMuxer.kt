package nz.co.ralvavia.cobratv.transcode

/**
 * Re-muxes demuxed audio/video access units into a fresh MPEG-2 Transport Stream
 * (ES → PES → TS), stamping out 188-byte packets with its own per-PID continuity counters.
 *
 * PTS/DTS are rebased to start at START_PTS; PCR rides the video PID.
 *
 * Per video access unit we emit PAT + PMT (on keyframes) + the PES split across TS packets.
 * Audio is written one access unit per PES.
 */
class TsMuxer(private val out: (ByteArray) -> Unit) {

    companion object {
        private const val SYNC = 0x47
        private const val PKT = 188

        const val PAT_PID = 0
        const val PMT_PID = 0x1000
        const val VIDEO_PID = 0x100
        const val AUDIO_PID = 0x101

        private const val VIDEO_SID = 0xE0
        private const val AUDIO_SID = 0xC0

        // 1 s of 90 kHz clock added to every rebased timestamp.
        private const val START_PTS = 90_000L

        // H.264 Access Unit Delimiter NAL (00 00 00 01 09 f0), prepended to video access units
        // that don't already start with one.
        private val AUD = byteArrayOf(0, 0, 0, 1, 0x09, 0xF0.toByte())
    }

    private var videoStreamType = 0x1B // 0x1B = H.264, 0x0F = AAC ADTS
    private var audioStreamType = 0x0F
    private var configured = false

    // Per-PID continuity counters (0..15). We write the TS headers, so we control these.
    private var ccVideo = 0
    private var ccAudio = 0
    private var ccPat = 0
    private var ccPmt = 0

    private var basePts = -1L

    fun configure(videoStreamType: Int, audioStreamType: Int) {
        this.videoStreamType = videoStreamType
        this.audioStreamType = audioStreamType
        configured = true
    }

    fun writeVideo(au: LiveTsDemuxer.AccessUnit) {
        if (!configured) return
        if (au.keyframe) { emitPat(); emitPmt() }
        ensureBase(if (au.dts >= 0) au.dts else au.pts)
        val pts = rebase(au.pts)
        val dts = rebase(au.dts)
        // Prepend an H.264 AUD when the access unit doesn't already start with one.
        val es = if (videoStreamType == 0x1B && !startsWithAud(au.data))
            prependAud(au.data) else au.data
        val pes = buildPes(VIDEO_SID, es, pts, dts)
        packetize(VIDEO_PID, pes, pcr = if (dts >= 0) dts else pts, randomAccess = au.keyframe, ccRef = ::ccVideoGetSet)
    }

    fun writeAudio(au: LiveTsDemuxer.AccessUnit) {
        if (!configured) return
        ensureBase(au.pts)
        val pes = buildPes(AUDIO_SID, au.data, rebase(au.pts), -1L)
        packetize(AUDIO_PID, pes, pcr = -1L, randomAccess = false, ccRef = ::ccAudioGetSet)
    }

    private fun ensureBase(ts: Long) {
        if (basePts < 0 && ts >= 0) basePts = ts
    }

    private fun rebase(ts: Long): Long = if (ts < 0) ts else (ts - basePts + START_PTS).coerceAtLeast(0L)

    private fun startsWithAud(d: ByteArray): Boolean {
        val n = if (d.size >= 4 && d[0].toInt() == 0 && d[1].toInt() == 0 && d[2].toInt() == 0 && d[3].toInt() == 1) 4
                else if (d.size >= 3 && d[0].toInt() == 0 && d[1].toInt() == 0 && d[2].toInt() == 1) 3 else 0
        return n > 0 && n < d.size && (d[n].toInt() and 0x1F) == 9
    }

    private fun prependAud(d: ByteArray): ByteArray {
        val r = ByteArray(AUD.size + d.size)
        System.arraycopy(AUD, 0, r, 0, AUD.size)
        System.arraycopy(d, 0, r, AUD.size, d.size)
        return r
    }

    // Build a PES packet carrying one access unit.
    private fun buildPes(streamId: Int, es: ByteArray, pts: Long, dts: Long): ByteArray {
        val hasPts = pts >= 0
        val flags = when {
            dts >= 0 && dts != pts -> 0b11 // PTS + DTS
            hasPts -> 0b10                 // PTS only
            else -> 0b00
        }
        val optLen = when (flags) { 0b11 -> 10; 0b10 -> 5; else -> 0 }
        val headerLen = 9 + optLen
        // PES_packet_length is 16-bit. Video uses 0 (unbounded); other streams carry the length,
        // truncated to 16 bits.
        val pesLen = headerLen - 6 + es.size
        val pesLenField = if (streamId and 0xF0 == 0xE0) 0 else (pesLen and 0xFFFF)

        val out = ByteArray(headerLen + es.size)
        var p = 0
        out[p++] = 0; out[p++] = 0; out[p++] = 1   // start-code prefix
        out[p++] = streamId.toByte()
        out[p++] = ((pesLenField shr 8) and 0xFF).toByte()
        out[p++] = (pesLenField and 0xFF).toByte()
        out[p++] = 0x80.toByte()                    // '10' + scrambling/priority/alignment/copyright
        out[p++] = (flags shl 6).toByte()           // PTS/DTS flags in '10......'
        out[p++] = optLen.toByte()                   // PES_header_data_length
        when (flags) {
            0b10 -> writeTs(out, p, 0b0010, pts)
            0b11 -> { writeTs(out, p, 0b0011, pts); writeTs(out, p + 5, 0b0001, dts) }
        }
        p += optLen
        System.arraycopy(es, 0, out, p, es.size)
        return out
    }

    // Marked-bit-interleaved 33-bit timestamp encoding per ISO/IEC 13818-1 (prefix = 4 bits).
    private fun writeTs(d: ByteArray, at: Int, prefix: Int, ts: Long) {
        d[at] = (((prefix shl 4) or (((ts ushr 30) and 0x07).toInt() shl 1) or 0x01)).toByte()
        d[at + 1] = (((ts ushr 22) and 0xFF).toInt()).toByte()
        d[at + 2] = ((((ts ushr 15) and 0x7F).toInt() shl 1) or 0x01).toByte()
        d[at + 3] = (((ts ushr 7) and 0xFF).toInt()).toByte()
        d[at + 4] = ((((ts and 0x7F).toInt()) shl 1) or 0x01).toByte()
    }

    // Split a PES packet across 188-byte TS packets, with an adaptation field on the first when a
    // PCR is given (PCR + random-access) and stuffing on the last so every packet is exactly 188 bytes.
    private fun packetize(pid: Int, pes: ByteArray, pcr: Long, randomAccess: Boolean, ccRef: (Boolean) -> Int) {
        var off = 0
        var first = true
        while (off < pes.size) {
            val pkt = ByteArray(PKT)
            var i = 0
            pkt[i++] = SYNC.toByte()
            pkt[i++] = ((if (first) 0x40 else 0x00) or ((pid shr 8) and 0x1F)).toByte()
            pkt[i++] = (pid and 0xFF).toByte()
            val cc = ccRef(true)

            val wantsAdaptation = first && pcr >= 0
            var payloadStart: Int
            var adaptLenField = -1   // value written into the adaptation_field_length byte
            if (wantsAdaptation) {
                // adaptation field = len byte + 1 flags byte + 6 PCR bytes = 8 bytes total
                payloadStart = 4 + 8
                val remaining = pes.size - off
                val stuffed = if (remaining < PKT - 12) (PKT - 12 - remaining) else 0
                adaptLenField = 7 + stuffed   // len(1)+flags(1)+pcr(6) = 8, len counts the 7 after it
                payloadStart += stuffed
            } else {
                val remaining = pes.size - off
                if (remaining >= PKT - 4) {
                    payloadStart = 4
                } else {
                    // Stuff with an adaptation field so the packet is exactly 188 bytes. The field
                    // occupies 1 + adaptLen bytes, so payload starts at 4 + 1 + adaptLen.
                    // adaptLen = 0 means just the length byte and no flags byte.
                    adaptLenField = (PKT - 5 - remaining).coerceAtLeast(0)
                    payloadStart = 4 + 1 + adaptLenField
                }
            }

            if (adaptLenField >= 0) {
                pkt[i++] = (0x30 or (cc and 0x0F)).toByte() // adaptation field present + payload
                pkt[i++] = adaptLenField.toByte()
                var flags = 0
                if (adaptLenField >= 1) {
                    if (randomAccess && wantsAdaptation) flags = flags or 0x40 // random_access_indicator
                    if (wantsAdaptation) flags = flags or 0x10                  // PCR_flag
                    pkt[i++] = flags.toByte()
                    if (wantsAdaptation) {
                        writePcr(pkt, i, pcr)
                        i += 6
                    }
                    // remaining stuffing bytes
                    val stuffEnd = 4 + 1 + adaptLenField
                    while (i < stuffEnd) pkt[i++] = 0xFF.toByte()
                }
            } else {
                pkt[i++] = (0x10 or (cc and 0x0F)).toByte() // payload only
            }

            val take = minOf(PKT - payloadStart, pes.size - off)
            System.arraycopy(pes, off, pkt, payloadStart, take)
            off += take
            out(pkt)
            first = false
        }
    }

    // 42-bit PCR = 33-bit base (90 kHz) + 9-bit extension (0).
    private fun writePcr(pkt: ByteArray, at: Int, base90k: Long) {
        pkt[at] = ((base90k ushr 25) and 0xFF).toByte()
        pkt[at + 1] = ((base90k ushr 17) and 0xFF).toByte()
        pkt[at + 2] = ((base90k ushr 9) and 0xFF).toByte()
        pkt[at + 3] = ((base90k ushr 1) and 0xFF).toByte()
        pkt[at + 4] = ((((base90k and 1) shl 7) or 0x7E) ).toByte() // base LSB + reserved ones + ext MSB(0)
        pkt[at + 5] = 0
    }

    // ---- PSI (PAT / PMT) ----------------------------------------------------------------

    private fun emitPat() {
        // table body: tsid(2) + version(1) sec(1) last(1) + one program: pnum(2), pid(2)
        val body = byteArrayOf(
            0x00, 0x01,                                   // transport_stream_id
            0xC1.toByte(), 0x00, 0x00,                    // version 0, current
            0x00, 0x01, (0xE0 or ((PMT_PID shr 8) and 0x1F)).toByte(), (PMT_PID and 0xFF).toByte(),
        )
        emitSection(PAT_PID, tableId = 0x00, body = body, ccRef = ::ccPatGetSet)
    }

    private fun emitPmt() {
        val es = ByteArray(10)
        var j = 0
        es[j++] = videoStreamType.toByte()
        es[j++] = (0xE0 or ((VIDEO_PID shr 8) and 0x1F)).toByte()
        es[j++] = (VIDEO_PID and 0xFF).toByte()
        es[j++] = 0xF0.toByte(); es[j++] = 0x00.toByte() // ES_info_length = 0 (no descriptors)
        es[j++] = audioStreamType.toByte()
        es[j++] = (0xE0 or ((AUDIO_PID shr 8) and 0x1F)).toByte()
        es[j++] = (AUDIO_PID and 0xFF).toByte()
        es[j++] = 0xF0.toByte(); es[j] = 0x00.toByte() // ES_info_length = 0 (no descriptors)
        val body = ByteArray(9 + es.size)
        var k = 0
        body[k++] = 0x00; body[k++] = 0x01                                          // program_number
        body[k++] = 0xC1.toByte(); body[k++] = 0x00; body[k++] = 0x00              // version/sec
        body[k++] = (0xE0 or ((VIDEO_PID shr 8) and 0x1F)).toByte(); body[k++] = (VIDEO_PID and 0xFF).toByte()
        body[k++] = 0xF0.toByte(); body[k++] = 0x00                                 // program_info_len 0
        System.arraycopy(es, 0, body, k, es.size)
        emitSection(PMT_PID, tableId = 0x02, body = body, ccRef = ::ccPmtGetSet)
    }

    // Wrap a PSI table body into a single section + CRC32, then into one TS packet with pointer_field 0.
    private fun emitSection(pid: Int, tableId: Int, body: ByteArray, ccRef: (Boolean) -> Int) {
        val sectionLen = body.size + 4 // body + CRC32
        val sec = ByteArray(3 + sectionLen)
        var p = 0
        sec[p++] = tableId.toByte()
        sec[p++] = (0xB0 or ((sectionLen shr 8) and 0x0F)).toByte()
        sec[p++] = (sectionLen and 0xFF).toByte()
        System.arraycopy(body, 0, sec, p, body.size)
        p += body.size
        val crc = crc32Mpeg(sec, 0, p)
        sec[p++] = ((crc ushr 24) and 0xFF).toByte()
        sec[p++] = ((crc ushr 16) and 0xFF).toByte()
        sec[p++] = ((crc ushr 8) and 0xFF).toByte()
        sec[p++] = (crc and 0xFF).toByte()

        // pointer_field (0) + section, padded to one 188-byte packet.
        val pkt = ByteArray(PKT) { 0xFF.toByte() }
        var i = 0
        pkt[i++] = SYNC.toByte()
        pkt[i++] = (0x40 or ((pid shr 8) and 0x1F)).toByte()
        pkt[i++] = (pid and 0xFF).toByte()
        pkt[i++] = (0x10 or (ccRef(true) and 0x0F)).toByte()
        pkt[i++] = 0x00 // pointer_field
        val copy = minOf(sec.size, PKT - i)
        System.arraycopy(sec, 0, pkt, i, copy)
        out(pkt)
    }

    // Return the current continuity counter and, if inc, advance it modulo 16.
    private fun ccVideoGetSet(inc: Boolean): Int { val v = ccVideo; if (inc) ccVideo = (v + 1) and 0x0F; return v }
    private fun ccAudioGetSet(inc: Boolean): Int { val v = ccAudio; if (inc) ccAudio = (v + 1) and 0x0F; return v }
    private fun ccPatGetSet(inc: Boolean): Int { val v = ccPat; if (inc) ccPat = (v + 1) and 0x0F; return v }
    private fun ccPmtGetSet(inc: Boolean): Int { val v = ccPmt; if (inc) ccPmt = (v + 1) and 0x0F; return v }

    // MPEG-2 CRC-32 (poly 0x04C11DB7, no reflection, init 0xFFFFFFFF).
    private fun crc32Mpeg(data: ByteArray, from: Int, len: Int): Long {
        var crc = 0xFFFFFFFFL
        for (idx in from until from + len) {
            crc = crc xor ((data[idx].toLong() and 0xFF) shl 24)
            for (bit in 0 until 8) {
                crc = if ((crc and 0x80000000L) != 0L) ((crc shl 1) xor 0x04C11DB7L) and 0xFFFFFFFFL
                      else (crc shl 1) and 0xFFFFFFFFL
            }
        }
        return crc and 0xFFFFFFFFL
    }
}
