package nz.co.ralvavia.cobratv.transcode

/**
 * Minimal HEVC SPS parser — just enough to read the picture dimensions from a
 * sequence parameter set NAL, with the conformance-window cropping applied.
 *
 * Only the fields needed to reach `pic_width/height_in_luma_samples` + the conformance
 * window are decoded; everything before them (profile/tier/level, sub-layer flags) is
 * skipped by count, and the SPS scaling-list/PCM/STRPS blocks are never reached.
 */
internal object HevcSps {

    data class Size(val width: Int, val height: Int)

    /**
     * Decode the coded (display-cropped) width/height from a HEVC SPS NAL, or null if [nal]
     * isn't an SPS or parses out of range. [nal] is the full NAL: 2-byte header at `[0..1]`,
     * RBSP at `[2..]`.
     */
    fun dimensions(nal: ByteArray): Size? {
        if (nal.size < 3) return null
        // The NAL type sits in bits 1..6 of the first header byte; type 33 is an SPS.
        val nalType = (nal[0].toInt() shr 1) and 0x3F
        if (nalType != 33) return null                       // not a seq_parameter_set_rbsp
        // Emulation bytes are removed from the RBSP only, after the 2-byte header.
        val r = BitReader(removeEmulation(nal, 2))
        // Any read past the end throws IndexOutOfBoundsException, which becomes null here.
        return try {
            r.u(4)                                           // sps_video_parameter_set_id
            val maxSubLayersMinus1 = r.u(3)
            r.u(1)                                           // sps_temporal_id_nesting_flag
            skipProfileTierLevel(r, maxSubLayersMinus1)
            r.ue()                                           // sps_seq_parameter_set_id
            val chromaFormatIdc = r.ue()
            if (chromaFormatIdc == 3) r.u(1)                 // separate_colour_plane_flag
            val width = r.ue()                               // pic_width_in_luma_samples
            val height = r.ue()                              // pic_height_in_luma_samples
            var cl = 0; var cr = 0; var ct = 0; var cb = 0
            if (r.u(1) == 1) {                               // conformance_window_flag
                cl = r.ue(); cr = r.ue(); ct = r.ue(); cb = r.ue()
            }
            // With 4:2:0 both axes scale by 2, with 4:2:2 only X does, and with 4:0:0 or 4:4:4
            // neither does.
            val subX = if (chromaFormatIdc == 1 || chromaFormatIdc == 2) 2 else 1
            val subY = if (chromaFormatIdc == 1) 2 else 1
            val w = width - (cl + cr) * subX
            // For example, 4:2:0 with height 1088 and cb=4 gives 1088 - 4*2 = 1080.
            val h = height - (ct + cb) * subY
            // Sanity bounds: reject anything outside 16..8192 in either direction.
            if (w in 16..8192 && h in 16..8192) Size(w, h) else null
        } catch (_: Throwable) {
            null
        }
    }

    /** Skip `profile_tier_level(1, maxSubLayersMinus1)` (counts only). */
    private fun skipProfileTierLevel(r: BitReader, maxSubLayersMinus1: Int) {
        // The general part is 88 bits: 8 + 32 + 48 flag bits, then an 8-bit level.
        r.u(8)        // general_profile_space/tier_flag/profile_idc
        r.u(32)       // general_profile_compatibility_flag[32]
        r.u(32)       // constraint flags [48 bits] ...
        r.u(16)
        r.u(8)        // ... + general_level_idc
        val spPresent = BooleanArray(maxSubLayersMinus1)
        val slPresent = BooleanArray(maxSubLayersMinus1)
        for (i in 0 until maxSubLayersMinus1) {
            spPresent[i] = r.u(1) == 1
            slPresent[i] = r.u(1) == 1
        }
        // The reserved 2-bit pairs pad the sub-layer flags to 8 entries, but only when there is at
        // least one sub-layer.
        if (maxSubLayersMinus1 > 0) for (i in maxSubLayersMinus1 until 8) r.u(2) // reserved
        for (i in 0 until maxSubLayersMinus1) {
            // A present sub-layer profile is 88 bits, like the general one.
            if (spPresent[i]) { r.u(8); r.u(32); r.u(32); r.u(16) }  // sub layer profile
            if (slPresent[i]) r.u(8)                                  // sub layer level
        }
    }

    /** Strip HEVC emulation-prevention bytes: `00 00 0x03 0..3` -> `00 00 0..3`. */
    private fun removeEmulation(src: ByteArray, from: Int): ByteArray {
        val out = ByteArray(src.size - from)
        var di = 0
        var zeros = 0
        for (i in from until src.size) {
            val b = src[i].toInt() and 0xFF
            // A 03 in the last byte is kept, because the check needs a following byte.
            if (zeros >= 2 && b == 3 && i + 1 < src.size && (src[i + 1].toInt() and 0xFF) <= 3) {
                // The zero count restarts after a dropped 03, so `00 00 03 00 00 03` drops both 03
                // bytes.
                zeros = 0
                continue
            }
            out[di++] = src[i]
            zeros = if (b == 0) zeros + 1 else 0
        }
        return out.copyOf(di)
    }

    private class BitReader(private val d: ByteArray) {
        private var bit = 0

        fun u(n: Int): Int {
            var v = 0
            repeat(n) {
                val byte = bit ushr 3
                if (byte >= d.size) throw IndexOutOfBoundsException()
                v = (v shl 1) or ((d[byte].toInt() ushr (7 - (bit and 7))) and 1)
                bit++
            }
            return v
        }

        /** Exp-Golomb ue(v): N leading zeros, a one, then N suffix bits. */
        fun ue(): Int {
            var n = 0
            while (u(1) == 0) n++
            if (n == 0) return 0
            // For example, bits 00101 give n=2 and suffix 01, so (1 shl 2) - 1 + 1 = 4.
            return (1 shl n) - 1 + u(n)
        }
    }
}
