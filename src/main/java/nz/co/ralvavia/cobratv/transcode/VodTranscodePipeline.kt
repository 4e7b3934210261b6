package nz.co.ralvavia.cobratv.transcode

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import nz.co.ralvavia.cobratv.UrlScrub

class VodTranscodePipeline {

    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var readThread: Thread? = null
    private var writerThread: Thread? = null
    @Volatile private var running = false
    @Volatile private var clientOut: OutputStream? = null

    // Output TS packets are queued and drained by a dedicated writer thread, so a slow socket
    // never stalls decode/encode.
    private val sendQ = ArrayBlockingQueue<ByteArray>(6000)

    private var vTrack = -1
    private var aTrack = -1
    private var vFmt: MediaFormat? = null
    private var aFmt: MediaFormat? = null
    private var ex: MediaExtractor? = null

    private var videoT: HevcToH264Transcoder? = null
    private var audioT: AudioAacTranscoder? = null

    // All packets go through the serialized mux. When video is transcoded, audio is queued and
    // written ahead of each encoded video frame whose PTS has reached it.
    private val muxLock = Any()
    // Native H.264 passthrough: video bypasses the encoder, and every audio AU is written straight
    // to the mux.
    private var videoPassthrough = false
    private var audioPassthrough = false
    private var vFrameCount = 0L
    private var frameDur90 = 3600L            // 90k ticks per frame (25fps); set on passthrough start
    private val reorder = 3L                  // DTS runs this many frames behind the frame count
    // H.264 SPS/PPS pulled from the track format, converted to Annex-B. Re-injected before every
    // KEYFRAME so a mid-stream tune gets decoder config.
    private var vcsd: ByteArray = ByteArray(0)
    private val mux = TsMuxer { pkt -> writeOut(pkt) }
    private val audioQ = ArrayDeque<LiveTsDemuxer.AccessUnit>()
    private var aRate = 48000; private var aChannels = 2            // source AAC rate/ch for ADTS wrap

    private var firstVpts = -1L
    @Volatile private var latestPtsMs = -1L

    fun start(url: String, localMode: Boolean = false): String? {
        val ext = MediaExtractor()
        return try {
            ext.setDataSource(url, mapOf("User-Agent" to UA))
            for (t in 0 until ext.trackCount) {
                val f = ext.getTrackFormat(t); val m = f.getString(MediaFormat.KEY_MIME) ?: continue
                // Only the first video and the first audio track are used.
                if (m.startsWith("video/") && vTrack < 0) { vTrack = t; vFmt = f }
                else if (m.startsWith("audio/") && aTrack < 0) { aTrack = t; aFmt = f }
            }
            val vm = vFmt?.getString(MediaFormat.KEY_MIME); val am = aFmt?.getString(MediaFormat.KEY_MIME)
            log("probe video=$vm audio=$am localMode=$localMode")

            when {
                // Without a video track no server or thread is started.
                vm == null -> { ext.release(); return null }
                localMode && !isLocallyUndecodable(vm) -> {
                    // Locally only the DivX family needs transcoding; everything else plays natively.
                    log("local: $vm plays natively — no transcode"); ext.release(); return null
                }
            }
            ex = ext

            // REMUX (passthrough) H.264 up to level 4.1 that carries SPS/PPS; everything else
            // is transcoded to H.264.
            mux.configure(27, 15)
            videoPassthrough = vm == MediaFormat.MIMETYPE_VIDEO_AVC
            if (videoPassthrough) {
                vcsd = annexBCsd(vFmt!!)
                val level = h264Level(vcsd)
                when {
                    vcsd.isEmpty() -> { log("H.264 but no SPS/PPS → transcode"); videoPassthrough = false }
                    level > 41 -> { log("H.264 level=$level > L4.1 → transcode"); videoPassthrough = false }
                    else -> log("video H.264 L$level REMUX (csd=${vcsd.size}B)")
                }
                if (videoPassthrough) {
                    val fps = frameRateOf(vFmt!!)
                    // 30 fps gives 3000 ticks and 29.97 gives 3003; a rate outside 1..120 falls
                    // back to the 25 fps interval.
                    frameDur90 = if (fps in 1f..120f) (90000 / fps).toLong() else 3600L        // frame interval for DTS cadence
                    log("passthrough fps=$fps frameDur90=$frameDur90")
                }
            }
            if (!videoPassthrough && !buildVideo(vFmt!!)) {
                // stop() releases anything already built before returning null.
                log("video transcoder build failed"); ext.release(); stop(); return null
            }

            if (aTrack >= 0 && aFmt != null) {
                aRate = aFmt!!.intOr(MediaFormat.KEY_SAMPLE_RATE, 48000)
                aChannels = aFmt!!.intOr(MediaFormat.KEY_CHANNEL_COUNT, 2)
                // AAC is stream-copied (ADTS-wrapped); any other audio codec is re-encoded to AAC.
                audioPassthrough = am == MediaFormat.MIMETYPE_AUDIO_AAC
                if (audioPassthrough) {
                    log("audio AAC REMUX ${aRate}Hz ${aChannels}ch")
                } else if (!buildAudio(aFmt!!)) {
                    // Resetting aTrack keeps readLoop from selecting the audio track.
                    log("audio build failed — video only"); aTrack = -1
                }
            }

            // Port 0 picks a free port; loopback only, backlog 1.
            val s = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
            server = s; running = true; val port = s.localPort
            acceptThread = Thread { acceptLoop(s) }.apply { isDaemon = true; start() }
            // Dedicated writer: decouples slow socket writes from the decode loop (see sendQ).
            writerThread = Thread { writerLoop() }.apply { isDaemon = true; start() }
            readThread = Thread { readLoop() }.apply { isDaemon = true; start() }
            log("serve -> http://127.0.0.1:$port/feed.ts src=$url")
            "http://127.0.0.1:$port/feed.ts"
        } catch (e: Throwable) {
            // Any failure during setup releases the extractor and tears down partial state.
            log("start EXCEPTION $e"); runCatching { ext.release() }; stop(); null
        }
    }

    fun stop() {
        running = false
        // running is cleared first so loops exit and the accept failure caused by close() is not
        // logged.
        runCatching { server?.close() }; runCatching { clientOut?.close() }; clientOut = null
        runCatching { videoT?.release() }; runCatching { audioT?.release() }
        videoT = null; audioT = null
        sendQ.clear(); synchronized(muxLock) { audioQ.clear() }
    }

    private fun acceptLoop(s: ServerSocket) {
        while (running) try {
            val c = s.accept(); c.tcpNoDelay = true; val o = c.getOutputStream()
            // The request is not read; the response has no Content-Length and streams until the
            // socket closes.
            o.write("HTTP/1.0 200 OK\r\nContent-Type: video/mp2t\r\n\r\n".toByteArray())
            // The newest connection takes over; the earlier client is closed.
            runCatching { clientOut?.close() }
            clientOut = o
        } catch (t: Throwable) { if (running) log("accept EXC $t") }
    }

    // Drains sendQ to the current client; a failed write drops the client.
    private fun writerLoop() {
        while (running) {
            val pkt = try { sendQ.poll(500, TimeUnit.MILLISECONDS) }
                      catch (_: InterruptedException) { return } ?: continue
            // Packets dequeued while no client is connected are discarded.
            val o = clientOut ?: continue
            // A failed write closes and drops the client; the next accepted connection takes
            // over.
            try { o.write(pkt) } catch (_: Throwable) { runCatching { o.close() }; if (clientOut === o) clientOut = null }
        }
    }

    private fun writeOut(pkt: ByteArray) {
        // Never block the producer on a slow socket: drop the oldest queued packet to make room.
        if (!sendQ.offer(pkt)) { sendQ.poll(); sendQ.offer(pkt) }
    }

    private fun readLoop() {
        val ext = ex ?: return
        try {
            ext.selectTrack(vTrack); if (aTrack >= 0) ext.selectTrack(aTrack)
            val buf = ByteBuffer.allocate(4 shl 20)
            var base = -1L; var firstPtsMs = -1L
            while (running) {
                val trk = ext.sampleTrackIndex; if (trk < 0) { log("EOF"); break }
                val n = ext.readSampleData(buf, 0); if (n < 0) break
                val ptsUs = ext.sampleTime; val flags = ext.sampleFlags
                // Microseconds to the 90 kHz TS clock: 1,000,000 µs becomes 90000 ticks.
                val pts90 = ptsUs * 90 / 1000
                // The sample is copied out because buf is reused for every read.
                val s = ByteArray(n); buf.position(0); buf.get(s, 0, n)
                if (trk == vTrack) {
                    if (videoPassthrough) {
                        // Native H.264: pass through with the source PTS and a synthesized DTS
                        // (first PTS + (frame − reorder)*dur). Sync frames get SPS/PPS re-injected
                        // so mid-stream tunes can decode.
                        val idr = flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                        // Sync frames carry SPS/PPS in front so a client joining mid-stream can
                        // start decoding there.
                        var nal = toAnnexB(s); if (idr) nal = vcsd + nal
                        if (firstVpts < 0) firstVpts = pts90
                        // DTS trails PTS by three frame durations so B-frame reordering never puts
                        // PTS before DTS; at 25 fps the first frame gets DTS = firstVpts − 3×3600
                        // = firstVpts − 10800.
                        val dtsV = firstVpts + (vFrameCount - reorder) * frameDur90
                        vFrameCount++
                        synchronized(muxLock) {     // audio callback also writes the mux
                            mux.writeVideo(LiveTsDemuxer.AccessUnit(LiveTsDemuxer.VIDEO, TsMuxer.VIDEO_PID, nal, pts90, dtsV, idr))
                        }
                    } else videoT?.feed(s, pts90)
                } else {
                    if (audioPassthrough) emitAudio(LiveTsDemuxer.AccessUnit(LiveTsDemuxer.AUDIO, TsMuxer.AUDIO_PID, adtsWrap(s), pts90, -1, false))
                    else audioT?.feed(s, ptsUs)
                }
                // Negative sample times leave the last known position in place.
                if (ptsUs >= 0) latestPtsMs = ptsUs / 1000    // content position used for read pacing
                // The extractor advances before pacing, so a sleep never holds an unconsumed
                // sample.
                ext.advance(); val ptsMs = latestPtsMs
                if (ptsMs >= 0) {
                    val now = SystemClock.elapsedRealtime()
                    if (base < 0) { base = now; firstPtsMs = ptsMs }
                    val ahead = (ptsMs - firstPtsMs) - (now - base)
                    // Sleeps at most 2 s per sample and rechecks on the next one; content 15000 ms
                    // ahead of wall time sleeps 2000 ms, not 3000.
                    if (ahead > LEAD_MS) try { Thread.sleep((ahead - LEAD_MS).coerceAtMost(2000)) } catch (_: InterruptedException) { break }
                }
            }
        } catch (t: Throwable) { log("read EXCEPTION $t") } finally { runCatching { ext.release() } }
    }

    /**
     * Transcode mode buffers at most 1200 audio units; beyond that the oldest are discarded.
     */
    private fun emitAudio(au: LiveTsDemuxer.AccessUnit) = synchronized(muxLock) {
        if (videoPassthrough) mux.writeAudio(au)     // no encoder lookahead → write straight through
        else { audioQ.addLast(au); while (audioQ.size > 1200) audioQ.removeFirst() }
    }

    // DivX/Xvid MIME types (case-insensitive): the only video that is transcoded in local mode.
    private fun isLocallyUndecodable(m: String) =
        m.lowercase() in setOf("video/divx", "video/x-divx", "video/divx4", "video/divx5", "video/xvid", "video/x-xvid")

    // DivX/Xvid bitstreams are MPEG-4 Part 2: declare them as video/mp4v-es; other MIME values are kept.
    private fun mapVideoMime(m: String): String = when (m.lowercase()) {
        "video/divx", "video/divx4", "video/divx5", "video/xvid", "video/x-divx", "video/x-xvid" -> MediaFormat.MIMETYPE_VIDEO_MPEG4
        else -> m
    }

    private fun buildVideo(f: MediaFormat): Boolean {
        val srcMime = f.getString(MediaFormat.KEY_MIME) ?: return false
        val outMime = mapVideoMime(srcMime)          // alias DivX family to mp4v-es
        val sw = f.intOr(MediaFormat.KEY_WIDTH, 1920); val sh = f.intOr(MediaFormat.KEY_HEIGHT, 1080)
        val csd = csdBytes(f)
        // Sources larger than 1280x720 are downscaled to 720p; smaller ones keep their size.
        val big = sw * sh > OUT_W * OUT_H
        val ow = if (big) OUT_W else sw; val oh = if (big) OUT_H else sh
        log("video $srcMime->$outMime ${sw}x${sh} -> ${ow}x${oh} csd=${csd.size}B")
        videoT = HevcToH264Transcoder(csd, outMime, sw, sh, ow, oh, FRAME_RATE, V_BITRATE,
            MIN_FRAME_US) { nal, pts, key ->
            synchronized(muxLock) {
                // Queued audio with PTS up to this frame's PTS is written first, so the mux sees
                // audio and video interleaved in PTS order.
                while (audioQ.isNotEmpty() && audioQ.first().pts <= pts) mux.writeAudio(audioQ.removeFirst())
                mux.writeVideo(LiveTsDemuxer.AccessUnit(LiveTsDemuxer.VIDEO, TsMuxer.VIDEO_PID, nal, pts, pts, key))
            }
        }
        return videoT!!.start()
    }

    private fun buildAudio(f: MediaFormat): Boolean {
        audioT = AudioAacTranscoder(f, A_BITRATE) { adts, pts ->
            emitAudio(LiveTsDemuxer.AccessUnit(LiveTsDemuxer.AUDIO, TsMuxer.AUDIO_PID, adts, pts, -1, false))
        }
        return audioT!!.start()
    }

    private fun MediaFormat.intOr(k: String, d: Int) = if (containsKey(k)) getInteger(k) else d
    private fun frameRateOf(f: MediaFormat): Float {
        // Missing frame rate is treated as 25 fps.
        if (!f.containsKey(MediaFormat.KEY_FRAME_RATE)) return 25f
        // The rate may be stored as a float, which getInteger rejects.
        return try { f.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat() } catch (_: Throwable) {
            try { f.getFloat(MediaFormat.KEY_FRAME_RATE) } catch (_: Throwable) { 25f }
        }
    }
    private fun csdBytes(f: MediaFormat): ByteArray {
        val out = ByteArrayOutputStream()
        for (k in listOf("csd-0", "csd-1")) if (f.containsKey(k)) {
            val b = f.getByteBuffer(k) ?: continue
            // Rewinding leaves the format's buffer readable for later users.
            ByteArray(b.remaining()).also { b.get(it); b.rewind(); out.write(it) }
        }
        return out.toByteArray()
    }

    // Extract the H.264 SPS/PPS from the track's csd-0/csd-1 buffers and render them with Annex-B
    // start codes, adding a start code where one is missing. Empty if none.
    private fun annexBCsd(f: MediaFormat): ByteArray {
        val out = ByteArrayOutputStream()
        for (k in listOf("csd-0", "csd-1")) if (f.containsKey(k)) {
            val b = f.getByteBuffer(k) ?: continue
            // Rewinding leaves the format's buffer readable for later users.
            val a = ByteArray(b.remaining()); b.get(a); b.rewind()
            if (!a.startsWithStartCode()) out.write(byteArrayOf(0, 0, 0, 1))
            out.write(a)
        }
        return out.toByteArray()
    }

    private fun ByteArray.startsWithStartCode() = size >= 3 && this[0].toInt() == 0 && this[1].toInt() == 0 &&
        (this[2].toInt() == 1 || (size >= 4 && this[2].toInt() == 0 && this[3].toInt() == 1))

    // First H.264 SPS's level byte (= idc*10, e.g. 41 = L4.1) in an Annex-B param set, else 0.
    private fun h264Level(csd: ByteArray): Int {
        var i = 0
        // The bound keeps i+3 inside the array for the 4-byte start-code check.
        while (i + 4 < csd.size) {
            if (csd[i].toInt() == 0 && csd[i + 1].toInt() == 0) {
                val sc = if (csd[i + 2].toInt() == 1) 3 else if (csd[i + 2].toInt() == 0 && csd[i + 3].toInt() == 1) 4 else 0
                // After the start code, csd[i] is the NAL header (type 7 is SPS), and csd[i+3] is
                // level_idc after profile_idc and the constraint byte; 00 00 00 01 67 64 00 29
                // yields 0x29 = 41.
                if (sc > 0) { i += sc; if (i + 3 < csd.size && (csd[i].toInt() and 0x1F) == 7) return csd[i + 3].toInt() and 0xFF; continue }
            }
            i++
        }
        return 0
    }

    // Convert a length-prefixed (4-byte BE length) AVC access unit to Annex-B.
    // Start-code input passes through untouched; zero parsed NALs in length mode returns input as-is.
    // 00 00 01 xx is also the length of a 256..511-byte NAL: it is taken as a length only when the
    // lengths walk exactly to the end of the sample.
    private fun toAnnexB(s: ByteArray): ByteArray {
        if (s.startsWithStartCode() && s[2].toInt() == 0) return s
        val out = ByteArrayOutputStream(s.size + 16)
        var i = 0; var any = false
        while (i + 4 <= s.size) {
            val n = ((s[i].toInt() and 0xFF) shl 24) or ((s[i + 1].toInt() and 0xFF) shl 16) or
                ((s[i + 2].toInt() and 0xFF) shl 8) or (s[i + 3].toInt() and 0xFF)
            i += 4
            // A zero, negative or overrunning length ends parsing; NALs already converted are kept
            // and the remaining bytes are dropped.
            if (n <= 0 || i + n > s.size) break
            out.write(byteArrayOf(0, 0, 0, 1)); out.write(s, i, n); i += n; any = true
        }
        return if (any && (i == s.size || !s.startsWithStartCode())) out.toByteArray() else s
    }

    // Wrap one raw AAC frame in a 7-byte ADTS header (AAC LC).
    private fun adtsWrap(raw: ByteArray): ByteArray {
        val len = raw.size + 7; val freqIdx = samplingFreqIndex(aRate)
        val h = ByteArray(7)
        h[0] = 0xFF.toByte(); h[1] = 0xF1.toByte()
        // 0xFFF1 is the ADTS sync word with MPEG-4 and no CRC; 0x40 sets the LC profile, and bit 2
        // of the channel count lands here, bits 1–0 in the next byte.
        h[2] = (0x40 or (freqIdx shl 2) or ((aChannels shr 2) and 1)).toByte()
        // The 13-bit frame length includes the 7-byte header and is split across bytes 3–5; a
        // 371-byte frame gives len = 378.
        h[3] = (((aChannels and 3) shl 6) or ((len shr 11) and 3)).toByte()
        h[4] = ((len shr 3) and 0xFF).toByte()
        // 0x7FF buffer fullness (VBR) spans these bytes, and 0xFC ends with a zero frame count,
        // meaning one raw block.
        h[5] = (((len and 7) shl 5) or 0x1F).toByte(); h[6] = 0xFC.toByte()
        return h + raw
    }

    private fun samplingFreqIndex(rate: Int) = when (rate) {
        96000 -> 0; 88200 -> 1; 64000 -> 2; 48000 -> 3; 44100 -> 4; 32000 -> 5
        24000 -> 6; 22050 -> 7; 16000 -> 8; 12000 -> 9; 11025 -> 10; 8000 -> 11
        else -> 3
    }

    private companion object {
        // Transcode output: up to 1280x720 at 30 fps, 3 Mbps H.264; AAC at 128 kbps.
        const val A_BITRATE = 128000
        const val FRAME_RATE = 30
        const val LEAD_MS = 12000L            // how far reading may run ahead of real time
        const val MIN_FRAME_US = 30000L
        const val OUT_H = 720
        const val OUT_W = 1280
        const val UA = "VLC/3.0.20 LibVLC/3.0.20"
        const val V_BITRATE = 3_000_000
        fun log(m: String) = println("CBRELAY vod ${UrlScrub.text(m)}")
    }
}
