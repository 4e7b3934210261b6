package nz.co.ralvavia.cobratv.transcode

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

import kotlin.collections.ArrayDeque

import nz.co.ralvavia.cobratv.UrlScrub

/**
 * Loopback HTTP relay for casting: pulls an upstream MPEG-TS, demuxes it and re-muxes it into a
 * clean TS served at a local URL. HEVC video, and H.264 above [MAX_PASSTHROUGH_LEVEL], is
 * transcoded to H.264; other video passes through.
 *
 * Byte flow:
 *   upstream GET → [LiveTsDemuxer] → access units → [TsMuxer] (re-emit TS)
 *                                   → sendQ → writer thread → loopback socket → Cast device.
 *
 * A failure in [start] surfaces as a null URL instead of an exception.
 */
class TranscodePipeline(private val dumpDir: String? = null) {

    @Volatile private var running = false
    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var pullThread: Thread? = null
    private var writerThread: Thread? = null

    // Bounded send queue decoupling the muxer from the network writer (slow Cast reader must not
    // stall the demuxer).
    private val sendQ = ArrayBlockingQueue<ByteArray>(6000)
    private var dropped = 0

    @Volatile private var clientOut: OutputStream? = null

    private val writer = TsMuxer { pkt -> writeOut(pkt) }
    @Volatile private var muxConfigured = false

    private fun writeOut(pkt: ByteArray) {
        // The PID is 13 bits: the low 5 bits of byte 1 followed by all of byte 2. For example,
        // bytes 0x41 0x00 give 0x100, the video PID checked below.
        val pid = ((pkt[1].toInt() and 0x1F) shl 8) or (pkt[2].toInt() and 0xFF)
        if (pid == TsMuxer.PAT_PID && !wrotePat) { wrotePat = true; log("wrote first PAT pkt") }
        if (pid == TsMuxer.VIDEO_PID && !wroteVideo) { wroteVideo = true; log("wrote first VIDEO pkt") }
        dumpOut?.let { f -> runCatching { if (dumped < 12_000_000) { f.write(pkt); dumped += pkt.size } } }
        // When the queue is full, the oldest packet is evicted so the newest one is kept. The
        // stream stays near the live edge at the cost of a gap.
        if (!sendQ.offer(pkt)) {
            sendQ.poll(); sendQ.offer(pkt)
            dropped++
            if (dropped % 500 == 1) log("send queue full — dropping (reader slow), dropped=$dropped")
        }
    }
    private var dumpOut: FileOutputStream? = null
    private var dumped = 0
    private var wrotePat = false
    private var wroteVideo = false

    fun start(sourceUrl: String): String? {
        runCatching {
            val srv = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
            server = srv
            running = true
            // open demuxer now (not tied to feed timing); it sinks into `writer`.
            demux = LiveTsDemuxer(sink)
            dumpDir?.let { d -> runCatching { dumpOut = FileOutputStream(File(d, "xdump.ts")) } }

            acceptThread = Thread({ acceptLoop(srv) }, "cast-loopback").also { it.start() }
            writerThread = Thread({ writerLoop() }, "cast-writer").also { it.start() }
            pullThread = Thread({ pullLoop(sourceUrl) }, "cast-pull").also { it.start() }
            val url = "http://127.0.0.1:${srv.localPort}/feed.ts"
            log("start -> $url src=$sourceUrl")
            return url
        }.onFailure { e -> log("start FAILED $e"); stop(); return null }
        return null
    }

    fun stop() {
        running = false
        // Disconnecting unblocks the pull thread's pending read so pullLoop can exit.
        runCatching { conn?.disconnect() }
        runCatching { transcoder?.release() }; transcoder = null
        // The interrupt wakes the writer from its timed poll, so it returns at once instead of
        // after up to 500 ms.
        runCatching { writerThread?.interrupt() }
        sendQ.clear()
        synchronized(muxLock) { audioQ.clear() }
        runCatching { clientOut?.close() }; clientOut = null
        runCatching { dumpOut?.flush(); dumpOut?.close() }; dumpOut = null
        // Closing the server socket makes a blocked accept() throw. running is already false, so
        // acceptLoop returns without logging.
        runCatching { server?.close() }; server = null
    }

    // --- loopback socket ---------------------------------------------------------------------
    private fun acceptLoop(srv: ServerSocket) {
        while (running) {
            runCatching {
                val s = srv.accept()
                s.tcpNoDelay = true
                // Consume the request, then reply with a plain streaming 200 header; the body is the
                // muxed TS stream.
                val buf = ByteArray(1024)
                // The request is read once and never parsed, so every path and method gets the
                // same stream.
                s.inputStream.read(buf)
                val os = s.outputStream
                val resp =
                    "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: video/mp2t\r\n" +
                        "Cache-Control: no-cache\r\n" +
                        "Connection: close\r\n" +
                        "\r\n"
                os.write(resp.toByteArray())
                os.flush()
                // A newer connection replaces the previous one. The earlier client is closed.
                runCatching { clientOut?.close() }
                clientOut = os
                log("loopback client connected")
            }.onFailure {
                // A client that fails before its header is written is dropped; only a closed
                // server ends the loop.
                if (!running || srv.isClosed) return
                log("loopback client failed $it")
            }
        }
    }

    private fun writerLoop() {
        while (running) {
            // The 500 ms timeout lets the loop re-check running. Packets taken while no client is
            // connected are discarded.
            val pkt = try { sendQ.poll(500, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { return } ?: continue
            val out = clientOut ?: continue
            // After a failed write, the client is closed and packets are dropped until the next
            // client connects.
            runCatching { out.write(pkt) }.onFailure {
                log("client write failed (relay dropped) $it")
                runCatching { out.close() }
                if (clientOut === out) clientOut = null
            }
        }
    }

    // --- upstream pull -----------------------------------------------------------------------
    private var conn: HttpURLConnection? = null
    private lateinit var demux: LiveTsDemuxer

    private fun pullLoop(sourceUrl: String) {
        runCatching {
            val c = (URL(sourceUrl).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 20_000
                readTimeout = 20_000
                setRequestProperty("User-Agent", UA)
            }
            conn = c
            c.connect()
            log("pull status=${c.responseCode} ctype=${c.contentType}")
            val input = c.inputStream
            val buf = ByteArray(64 * 1024)
            while (running) {
                val r = input.read(buf)
                if (r < 0) break
                if (r > 0) {
                    // buf is reused by the next read, so the demuxer gets its own copy of the r
                    // bytes.
                    demux.feed(buf.copyOf(r), r)
                }
            }
            // EOF: flush the demuxer so each track's final access unit is emitted.
            demux.end()
        }.onFailure { if (running) log("pull ended $it") }
    }

    // --- access units → mux (+ optional transcode to H.264) ----------------------------------
    private var videoIsHevc = false
    private var transcoder: HevcToH264Transcoder? = null
    @Volatile private var transcoding = false
    private var h264Decided = false
    private val muxLock = Any()
    @Volatile private var latestPtsMs = -1L          // latest demuxed PTS, in ms

    private val sink = object : LiveTsDemuxer.Sink {
        override fun onProgram(video: LiveTsDemuxer.Track?, audio: LiveTsDemuxer.Track?) {
            videoIsHevc = video != null && LiveTsDemuxer.isHevc(video.streamType)
            videoPid = video?.pid ?: -1
            h264Decided = false
            // HEVC is always transcoded; the H.264 level is checked on the first keyframe in
            // onAccessUnit.
            transcoding = videoIsHevc
            val vStream = if (transcoding) 0x1B
                else video?.streamType ?: 0x1B            // 0x1B = H.264
            val aStream = audio?.streamType ?: 0x0F    // ADTS AAC
            writer.configure(vStream, aStream)
            muxConfigured = true
            log("program video=${video?.streamType} audio=${audio?.streamType} transcoding=$transcoding")
        }
        override fun onAccessUnit(au: LiveTsDemuxer.AccessUnit) {
            // PTS is in 90 kHz ticks, so 900000 becomes 10000 ms.
            if (au.pts >= 0) latestPtsMs = au.pts / 90                  // PTS is 90 kHz
            // Access units that arrive before onProgram has configured the muxer are dropped.
            if (!muxConfigured) return
            if (au.kind == LiveTsDemuxer.AUDIO) {
                if (transcoding) {
                    // Hold audio until the transcoder emits video up to its PTS. Capped at 800 units.
                    synchronized(muxLock) { audioQ.addLast(au); while (audioQ.size > 800) audioQ.removeFirst() }
                } else { synchronized(muxLock) { writer.writeAudio(au) } }
                return
            }
            // ── video ──
            if (transcoding) {
                val tc = transcoder ?: run {
                    // lazily build the chain from the first KEYFRAME we see.
                    if (!au.keyframe) return
                    val built = if (videoIsHevc) buildTranscoder(au.data) else buildH264Transcoder(au.data)
                    if (built == null) return
                    transcoder = built; built
                }
                tc.feed(au.data, au.pts)
                return
            }
            // passthrough: check the H.264 level once on the first keyframe; above the limit,
            // downscale-transcode instead.
            if (!videoIsHevc && !h264Decided && au.keyframe) {
                h264Decided = true
                // level_idc is the level × 10, so 41 is level 4.1. A keyframe without an SPS
                // yields 0, which means passthrough.
                val lvl = h264LevelIdc(au.data)
                if (lvl > MAX_PASSTHROUGH_LEVEL) {
                    log("H.264 level=$lvl > $MAX_PASSTHROUGH_LEVEL -> downscale-transcode")
                    val built = buildH264Transcoder(au.data)
                    if (built != null) {
                        transcoding = true
                        transcoder = built
                        // The keyframe that triggered the switch is fed first, so the new chain
                        // starts on a decodable frame.
                        built.feed(au.data, au.pts)
                        return
                    }
                    // h264Decided stays true, so the build is not retried for this program.
                    log("H.264 transcoder build failed -> passthrough")
                } else {
                    log("H.264 level=$lvl -> passthrough")
                }
            }
            // muxLock serialises the muxer between this demux thread and the transcoder's output
            // callback.
            synchronized(muxLock) { writer.writeVideo(au) }
        }
    }

    private var videoPid = -1
    // audio held while transcoding, released in PTS order with the encoded video.
    private val audioQ = ArrayDeque<LiveTsDemuxer.AccessUnit>()

    /** Build an HEVC chain from the first keyframe; pull VPS|SPS|PPS via the [firstNal]
     *  helpers, concat in Annex-B order, feed into a new [HevcToH264Transcoder]. */
    private fun buildTranscoder(keyframeAu: ByteArray): HevcToH264Transcoder? {
        // HEVC NAL types: 32 is VPS, 33 is SPS and 34 is PPS. VPS may be absent because
        // listOfNotNull skips it.
        val vps = firstNal(keyframeAu, 32)
        val sps = firstNal(keyframeAu, 33)
        val pps = firstNal(keyframeAu, 34)
        if (sps == null || pps == null) { log("no HEVC SPS/PPS in keyframe — cannot transcode"); return null }
        val res = HevcSps.dimensions(sps) ?: run { log("HEVC SPS parse failed"); return null }
        val csd = concatAnnexB(listOfNotNull(vps, sps, pps))
        return startTranscoder(csd, "video/hevc", res.width, res.height)
    }

    /** Same idea, but for H.264: the AVC SPS(7)+PPS(8) come from the keyframe. */
    private fun buildH264Transcoder(keyframeAu: ByteArray): HevcToH264Transcoder? {
        val sps = firstNalH264(keyframeAu, 7)
        val pps = firstNalH264(keyframeAu, 8)
        if (sps == null || pps == null) { log("no H.264 SPS/PPS in keyframe — cannot transcode"); return null }
        val csd = concatAnnexB(listOfNotNull(sps, pps))
        // No AVC SPS parser here: assume 1920x1080, which startTranscoder downscales to 1280x720.
        return startTranscoder(csd, "video/avc", 1920, 1080)
    }

    /** Common chain-construction tail: clamp dst to 720p when src exceeds it, wire to writer's
     *  writeVideo, start. */
    private fun startTranscoder(csd: ByteArray, sourceMime: String, srcW: Int, srcH: Int): HevcToH264Transcoder? {
        // This compares pixel area, not each side. 3840x2160 becomes 1280x720, while 1280x720 and
        // smaller are kept as they are.
        val (dstW, dstH) = if (srcW * srcH > 1280 * 720) 1280 to 720 else srcW to srcH
        log("transcoder $sourceMime ${srcW}x$srcH -> ${dstW}x$dstH csd=${csd.size}B")
        val tc = HevcToH264Transcoder(
            csd, sourceMime,
            srcW, srcH,
            dstW, dstH,
            FRAME_RATE, BITRATE, MIN_FRAME_US,
        ) { data, pts, key ->
            // Release held audio up to this frame's PTS, then mux the encoded frame.
            synchronized(muxLock) {
                // Held audio with PTS at or before this frame is written first, so the output
                // stays interleaved in PTS order.
                while (audioQ.isNotEmpty() && audioQ.first().pts <= pts) writer.writeAudio(audioQ.removeFirst())
                // The encoded frame reuses the source video PID with DTS equal to PTS.
                writer.writeVideo(LiveTsDemuxer.AccessUnit(LiveTsDemuxer.VIDEO, videoPid, data, pts, pts, key))
            }
        }
        if (!tc.start()) { log("transcoder start FAILED"); return null }
        return tc
    }

    /** First Annex-B NAL of [wantType] in [es] with its start code stripped, or null. */
    private fun firstNal(es: ByteArray, wantType: Int): ByteArray? {
        val starts = nalStarts(es)
        for (i in starts.indices) {
            val pos = starts[i]
            // The HEVC nal_unit_type is in bits 1–6 of the first header byte. For example, 0x40
            // gives 32 (VPS).
            if ((es[pos].toInt() shr 1) and 0x3F == wantType) {
                // Subtracting 3 removes a 3-byte start code. The extra zero of a 4-byte code is
                // stripped on the next line.
                val end = if (i + 1 < starts.size) starts[i + 1] - 3 else es.size
                val e = if (end > 0 && es[end - 1].toInt() == 0) end - 1 else end   // strip trailing 00
                return es.copyOfRange(pos, e)
            }
        }
        return null
    }

    /** First Annex-B H.264 NAL of [wantType] (nal_unit_type) in [es] with start code stripped, or null. */
    private fun firstNalH264(es: ByteArray, wantType: Int): ByteArray? {
        val starts = nalStarts(es)
        for (i in starts.indices) {
            val pos = starts[i]
            // The H.264 nal_unit_type is the low 5 bits, so 0x67 gives 7 (SPS).
            if (es[pos].toInt() and 0x1F == wantType) {
                val end = if (i + 1 < starts.size) starts[i + 1] - 3 else es.size
                val e = if (end > 0 && es[end - 1].toInt() == 0) end - 1 else end
                return es.copyOfRange(pos, e)
            }
        }
        return null
    }

    /** H.264 `level_idc` from the first SPS (nal_unit_type=7) in [keyframeAu], or 0 if absent. */
    private fun h264LevelIdc(keyframeAu: ByteArray): Int {
        val sps = firstNalH264(keyframeAu, 7) ?: return 0
        // SPS byte 0 is the NAL header, byte 1 is profile_idc, byte 2 holds the constraint flags,
        // and byte 3 is level_idc.
        return if (sps.size >= 4) sps[3].toInt() and 0xFF else 0
    }

    /** Concatenate NAL units into Annex-B CSD with 4-byte start codes. */
    private fun concatAnnexB(nals: List<ByteArray>): ByteArray {
        val start = byteArrayOf(0, 0, 0, 1)
        // Each NAL gets a 4-byte start code, so NALs of 10 and 4 bytes need 22 bytes.
        val out = ByteArray(nals.sumOf { it.size + 4 })
        var p = 0
        for (n in nals) { start.copyInto(out, p); p += 4; n.copyInto(out, p); p += n.size }
        return out
    }

    /** Start-code-agnostic NAL-unit start offsets (just past the code). */
    private fun nalStarts(es: ByteArray): List<Int> {
        val s = ArrayList<Int>()
        var i = 0
        while (i + 3 < es.size) {
            // The 3-byte form 00 00 01 is tried first. For 00 00 00 01, byte i+2 is 0, so the
            // 4-byte form matches instead. Offsets point at the NAL header byte.
            if (es[i].toInt() == 0 && es[i + 1].toInt() == 0) {
                if (es[i + 2].toInt() == 1) { s.add(i + 3); i += 3; continue }
                if (i + 3 < es.size && es[i + 2].toInt() == 0 && es[i + 3].toInt() == 1) { s.add(i + 4); i += 4; continue }
            }
            i++
        }
        return s
    }

    private companion object {
        const val PASSTHROUGH_TEST = false
        // Cap on the largest H.264 Level (× 10) we passthrough; higher → transcode. 41 = L4.1.
        const val MAX_PASSTHROUGH_LEVEL = 41
        // Transcode output: 30 fps at 3 Mbps.
        const val FRAME_RATE = 30
        const val BITRATE = 3_000_000
        const val MIN_FRAME_US = 30_000L    // minimum frame interval passed to the transcoder
        const val LEAD_MS = 4000L
        const val UA = "VLC/3.0.20 LibVLC/3.0.20"

        fun log(m: String) = println("CBRELAY transcode ${UrlScrub.text(m)}")
    }
}
