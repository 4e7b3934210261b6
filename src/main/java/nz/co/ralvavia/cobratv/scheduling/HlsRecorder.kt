package nz.co.ralvavia.cobratv.scheduling

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import nz.co.ralvavia.cobratv.UrlScrub

/**
 * Pure-Kotlin HLS recorder (no third-party library).
 *
 * Walks the segments itself: fetch the (variant) playlist, read the MEDIA-SEQUENCE
 * and BYTERANGE tags, de-duplicate by sequence number across refreshes, and keep
 * going until #EXT-X-ENDLIST / the ceiling / the end time. It appends segment bytes (and
 * EXT-X-BYTERANGE ranges) to one file, handles live rotation (sleep ~half the target duration,
 * refetch, skip seen seqs), and logs when it falls behind.
 *
 * AES-128 segments are decrypted with keys fetched from the key URI.
 * Fragmented MP4 (#EXT-X-MAP / m4s / mp4 segments) is refused with UNSUPPORTED.
 *
 * Writes the raw segment bytes straight to [file].
 */
object HlsRecorder {

    private const val TAG = "CobraSchedule"

    /** Result of a segment-walk run. */
    class Outcome(val bytes: Long, val end: End, val detail: String? = null, val lastSeq: Long = -1)

    enum class End {
        /** Wall-clock end, stop flag, or onBytes returned false. */
        STOPPED,
        /** The playlist signalled #EXT-X-ENDLIST (show finished). */
        ENDED,
        /** Reached the byte ceiling. */
        CEILING,
        /** Fragmented MP4 segments, which this walker can't record. */
        UNSUPPORTED,
        /** A playlist fetch, file or other unexpected failure. */
        ERROR
    }

    /**
     * Query and fragment are stripped first, so "live.m3u8?token=x" still counts as HLS.
     */
    fun isHls(url: String): Boolean =
        url.substringBefore('?').substringBefore('#').endsWith(".m3u8", ignoreCase = true)

    /**
     * Record [url] into [file] (appending when [append]), skipping segments with a sequence
     * number up to [resumeSeq]. [shouldStop] ends the loop cleanly; every recorded segment calls
     * [onBytes] with the running total, and if that returns false we stop.
     */
    fun record(
        url: String,
        file: File,
        append: Boolean,
        endAt: Long,
        maxBytes: Long,
        ua: String,
        resumeSeq: Long,
        shouldStop: () -> Boolean,
        onBytes: (Long) -> Boolean
    ): Outcome {
        var totalBytes = 0L
        var lastSeq = resumeSeq
        // Captures totalBytes and lastSeq at call time, so the outcome reports progress up to the
        // point of return.
        fun done(end: End, detail: String? = null) = Outcome(totalBytes, end, detail, lastSeq)

        // Resolve a master playlist to a variant first.
        val mediaUrl = try {
            resolveVariant(URL(url), ua)
        } catch (t: Throwable) {
            return done(End.ERROR, t.message)
        }

        val out = try {
            FileOutputStream(file, append)
        } catch (t: Throwable) {
            return done(End.ERROR, t.message)
        }
        try {
            out.use {
                var lastKey: Aes? = null
                while (!shouldStop() && System.currentTimeMillis() < endAt) {
                    // A playlist fetch or parse failure throws out to the outer catch and ends the
                    // run with ERROR, unlike a segment failure.
                    val playlist = parse(fetchText(mediaUrl, ua), mediaUrl, ua)
                    if (playlist.fragmentedMp4) {
                        // Flushes before returning, so bytes written in earlier refreshes stay in
                        // the file.
                        out.flush()
                        return done(End.UNSUPPORTED, "fragmented MP4 segments")
                    }
                    // Only segments we haven't recorded yet, in order.
                    val fresh = playlist.segments.filter { it.seq > lastSeq }
                    var wroteAny = false
                    for (seg in fresh) {
                        if (shouldStop() || System.currentTimeMillis() >= endAt) break
                        // Fell behind? Segments already rotated off the live window can't be fetched.
                        if (lastSeq >= 0 && seg.seq > lastSeq + 1) {
                            Log.w(TAG, "HLS: fell behind, skipped ${seg.seq - lastSeq - 1} segment(s)")
                        }
                        // A segment after METHOD=NONE is written unencrypted; otherwise it uses
                        // its own key, or the key last used in an earlier refresh.
                        val key = if (seg.keyCleared) null else seg.key ?: lastKey
                        val mark = out.channel.position()
                        val written = try {
                            if (key == null) {
                                fetchInto(seg.url, ua, seg.byteRange, out)
                            } else {
                                // Encrypted segments are buffered whole, because doFinal needs all
                                // the data to strip the CBC padding.
                                val bytes = fetchBytes(seg.url, ua, seg.byteRange)
                                val decrypted = decrypt(bytes, key, seg.seq)
                                out.write(decrypted)
                                decrypted.size.toLong()
                            }
                        } catch (t: Throwable) {
                            // A single segment failure shouldn't kill the whole show; skip it,
                            // without the part of it already written.
                            Log.w(TAG, "HLS: segment ${seg.seq} failed (${UrlScrub.text(t.message)}); skipping")
                            runCatching { out.channel.truncate(mark) }
                            // Advancing lastSeq on failure means the next refresh won't retry this
                            // segment, so one bad segment costs a gap, not a stall.
                            lastSeq = seg.seq
                            lastKey = key
                            continue
                        }
                        totalBytes += written
                        lastSeq = seg.seq
                        wroteAny = true
                        if (!onBytes(totalBytes)) {
                            // Synced to disk before returning so the bytes counted in the outcome
                            // are on storage.
                            out.flush(); out.fd.sync()
                            return done(End.STOPPED)
                        }
                        // This is checked after the whole segment is written, so the file can pass
                        // maxBytes by up to one segment.
                        if (totalBytes >= maxBytes) {
                            out.flush(); out.fd.sync()
                            return done(End.CEILING)
                        }
                        lastKey = key
                    }
                    if (wroteAny) {
                        out.flush(); out.fd.sync()
                    }
                    if (playlist.endList) {
                        return done(End.ENDED)
                    }
                    // Live: wait ~half the target duration before re-polling the playlist.
                    val waitMs = (playlist.targetDurationSec * 1000 / 2).toLong().coerceIn(1000, 6000)
                    Thread.sleep(waitMs)
                }
                out.flush(); out.fd.sync()
                return done(End.STOPPED)
            }
        } catch (t: Throwable) {
            // Catches write and sync failures too, reporting the bytes counted so far.
            return done(End.ERROR, t.message)
        }
    }

    // ---------------- master → variant ----------------

    private const val BANDWIDTH_CAP = 4_000_000

    private fun resolveVariant(url: URL, userAgent: String): URL {
        val (text, finalUrl) = fetchTextWithUrl(url, userAgent)
        if (!text.contains("#EXT-X-STREAM-INF")) return finalUrl
        // Among variants under the bandwidth cap, pick the highest bandwidth;
        // if none fit under the cap, take the lowest.
        val lines = text.lines()
        var best: Pair<Int, URL>? = null
        var lowest: Pair<Int, URL>? = null
        for (i in lines.indices) {
            val line = lines[i].trim()
            if (!line.startsWith("#EXT-X-STREAM-INF")) continue
            val bw = Regex("""BANDWIDTH=(\d+)""").find(line)?.groupValues?.get(1)?.toIntOrNull() ?: continue
            // The variant URI is the first non-blank, non-tag line after the STREAM-INF line.
            val uri = lines.drop(i + 1).firstOrNull { it.isNotBlank() && !it.trim().startsWith("#") }?.trim()
                ?: continue
            // Relative URIs resolve against the URL reached after redirects, not the one
            // requested.
            val resolved = URL(finalUrl, uri)
            if (bw <= BANDWIDTH_CAP) {
                if (best == null || bw > best.first) best = bw to resolved
            }
            if (lowest == null || bw < lowest.first) lowest = bw to resolved
        }
        // With no usable BANDWIDTH/URI pair, the master URL itself is used as the media playlist.
        val chosen = best ?: lowest ?: return finalUrl
        Log.i(TAG, "HLS: variant ${chosen.first} bps")
        return chosen.second
    }

    // ---------------- playlist parsing ----------------

    private class Segment(
        val url: URL,
        val seq: Long,
        val key: Aes?,
        val keyCleared: Boolean,
        val byteRange: Pair<Long, Long>?   // (first, last) byte offsets, inclusive, for the Range header
    )

    private class Playlist(
        val segments: List<Segment>,
        val targetDurationSec: Double,
        val endList: Boolean,
        val fragmentedMp4: Boolean
    )

    private fun parse(text: String, base: URL, userAgent: String): Playlist {
        val segments = ArrayList<Segment>()
        // Without EXT-X-MEDIA-SEQUENCE, numbering starts at 0 on every refresh.
        var seq = 0L
        var hasMediaSeq = false
        var endList = false
        var fragmented = false
        // Used when the playlist has no EXT-X-TARGETDURATION or an unparsable one.
        var target = 6.0
        var key: Aes? = null
        var keyCleared = false
        var pendingByteRange: Pair<Long, Long>? = null
        // An EXT-X-BYTERANGE without an offset continues from the end of the previous range.
        var nextOffsetHint = 0L

        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    { seq = line.substringAfter(':').trim().toLongOrNull() ?: 0L; hasMediaSeq = true }
                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    target = line.substringAfter(':').trim().toDoubleOrNull() ?: 6.0
                line.startsWith("#EXT-X-ENDLIST") -> endList = true
                line.startsWith("#EXT-X-MAP") -> fragmented = true
                line.startsWith("#EXT-X-KEY") -> {
                    val method = attr(line, "METHOD")
                    when {
                        method == null || method.equals("NONE", ignoreCase = true) -> { key = null; keyCleared = true }
                        method.equals("AES-128", ignoreCase = true) -> {
                            // With no URI, continue skips this line and the previous key stays in
                            // effect.
                            val uri = attr(line, "URI") ?: continue
                            val keyUrl = URL(base, uri)
                            // Keys are fetched while parsing, so parse does network I/O; the cache
                            // means each key URI is fetched once per process.
                            val keyBytes = keyCache.getOrPut(keyUrl.toString()) {
                                fetchBytes(keyUrl, userAgent, null)
                            }
                            val ivHex = attr(line, "IV")
                            key = Aes(keyBytes, ivHex?.let { hexToBytes(it) })
                            keyCleared = false
                        }
                        else -> fragmented = true  // SAMPLE-AES etc. can't be recorded here
                    }
                }
                line.startsWith("#EXT-X-BYTERANGE:") -> {
                    val v = line.substringAfter(':').trim()
                    val length = v.substringBefore('@').toLongOrNull()
                    val offset = v.substringAfter('@', "").toLongOrNull() ?: nextOffsetHint
                    if (length != null) {
                        // The range is inclusive: "1000@500" gives (500, 1499) and sets the hint
                        // to 1500, so a following "200" gives (1500, 1699).
                        pendingByteRange = offset to (offset + length - 1)
                        nextOffsetHint = offset + length
                    }
                }
                !line.startsWith("#") -> {
                    if (line.substringBefore('?').endsWith(".m4s", true) ||
                        line.substringBefore('?').endsWith(".mp4", true)
                    ) fragmented = true
                    segments.add(Segment(URL(base, line), seq, key, keyCleared, pendingByteRange))
                    seq++
                    pendingByteRange = null
                }
            }
        }
        if (!hasMediaSeq) Log.d(TAG, "HLS: no MEDIA-SEQUENCE; assuming 0")
        return Playlist(segments, target, endList, fragmented)
    }

    /** Parse an attribute value out of an EXT-X-KEY/STREAM-INF style line. */
    private fun attr(line: String, name: String): String? =
        Regex("""$name="([^"]*)"""").find(line)?.groupValues?.get(1)
            ?: Regex("""$name=([^,\s]+)""").find(line)?.groupValues?.get(1)

    // ---------------- AES-128 ----------------

    private class Aes(val bytes: ByteArray, val iv: ByteArray?)

    // Keys cached by URL for the life of the process.
    private val keyCache = HashMap<String, ByteArray>()

    private fun decrypt(data: ByteArray, key: Aes, seq: Long): ByteArray {
        // With no IV attribute, only the low 8 bytes carry the sequence number and the high 8 stay
        // zero, e.g. seq 5 gives fifteen 0x00 bytes then 0x05.
        val iv = key.iv ?: ByteArray(16).also { iv ->
            // Default IV is the segment sequence number as a big-endian 128-bit integer.
            for (i in 0..7) iv[15 - i] = ((seq shr (i * 8)) and 0xFF).toByte()
        }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key.bytes, "AES"),
            IvParameterSpec(iv)
        )
        return cipher.doFinal(data)
    }

    private fun hexToBytes(hex: String): ByteArray {
        val s = hex.removePrefix("0x").removePrefix("0X")
        val out = ByteArray(s.length / 2)
        var i = 0
        while (i < out.size) {
            // Reads two hex digits per byte, e.g. "0x0A0B" gives [0x0A, 0x0B]; an odd trailing
            // digit is dropped.
            out[i] = ((Character.digit(s[i * 2], 16) shl 4) + Character.digit(s[i * 2 + 1], 16)).toByte()
            i++
        }
        return out
    }

    // ---------------- I/O ----------------

    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 25_000

    private fun open(url: URL, ua: String, range: Pair<Long, Long>?): HttpURLConnection =
        (url.openConnection() as HttpURLConnection).apply {
            setRequestProperty("User-Agent", ua)
            // HTTP Range end offsets are inclusive, which matches the stored (first, last) pair.
            if (range != null) setRequestProperty("Range", "bytes=${range.first}-${range.second}")
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
        }

    private fun fetchText(url: URL, ua: String): String = fetchTextWithUrl(url, ua).first

    private fun fetchTextWithUrl(url: URL, ua: String): Pair<String, URL> {
        val conn = open(url, ua, null)
        try {
            val code = conn.responseCode
            // Non-2xx responses throw, which the caller handles as a segment skip or a run error.
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            // conn.url is the post-redirect URL, which callers use as the base for relative URIs.
            return conn.inputStream.bufferedReader().readText() to conn.url
        } finally {
            // Disconnect failures are ignored so they can't hide the result or the original
            // exception.
            runCatching { conn.disconnect() }
        }
    }

    private fun fetchInto(url: URL, ua: String, range: Pair<Long, Long>?, out: FileOutputStream): Long {
        val conn = open(url, ua, range)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            var written = 0L
            conn.inputStream.use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    written += n
                }
            }
            return written
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun fetchBytes(url: URL, ua: String, range: Pair<Long, Long>?): ByteArray {
        val conn = open(url, ua, range)
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val baos = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    baos.write(buf, 0, n)
                }
            }
            return baos.toByteArray()
        } finally {
            runCatching { conn.disconnect() }
        }
    }
}
