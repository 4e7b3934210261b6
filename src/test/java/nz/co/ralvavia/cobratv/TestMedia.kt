package nz.co.ralvavia.cobratv

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import nz.co.ralvavia.cobratv.start.Bits
import nz.co.ralvavia.cobratv.start.Codecs
import nz.co.ralvavia.cobratv.transcode.LiveTsDemuxer
import nz.co.ralvavia.cobratv.transcode.TsMuxer

/** Small streams made for the tests: H.264 or HEVC video with AAC audio in MPEG-TS. */
object TestMedia {
    fun hevcSps(w: Int, h: Int): ByteArray = byteArrayOf(0x42, 0x01) + Bits().apply {
        u(4, 0); u(3, 0); bit(1); u(8, 1); u(32, 0x60000000L); u(48, 0); u(8, 93)
        ue(0); ue(1); ue(w); ue(h); bit(0); ue(0); ue(0); ue(0)
    }.done()

    private val start = byteArrayOf(0, 0, 0, 1)
    private fun annexB(vararg nals: ByteArray) = nals.fold(ByteArray(0)) { acc, n -> acc + start + n }

    /** An ADTS AAC-LC frame, 48 kHz stereo, with a silent payload. */
    fun adts(payload: Int = 8): ByteArray {
        val len = 7 + payload
        return byteArrayOf(
            0xFF.toByte(), 0xF1.toByte(), 0x4C, (0x80 or ((len shr 11) and 3)).toByte(),
            ((len shr 3) and 0xFF).toByte(), (((len and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte(),
        ) + ByteArray(payload)
    }

    /**
     * [seconds] of 25 fps video (a keyframe each second) and 48 kHz AAC, muxed by the app's own
     * [TsMuxer]. [level] is the H.264 level_idc; [hevc] makes HEVC video instead.
     */
    fun ts(seconds: Int, level: Int = 30, hevc: Boolean = false, w: Int = 320, h: Int = 240): ByteArray {
        val out = ByteArrayOutputStream()
        val mux = TsMuxer { out.write(it) }
        mux.configure(if (hevc) 0x24 else 0x1B, 0x0F)
        var audioPts = 0L
        for (f in 0 until seconds * 25) {
            val pts = f * 3600L
            val key = f % 25 == 0
            val es = when {
                hevc && key -> annexB(byteArrayOf(0x40, 0x01, 0x0C), hevcSps(w, h), byteArrayOf(0x44, 0x01, 0xC1.toByte()), byteArrayOf(0x26, 0x01, 0xAF.toByte(), 0x80.toByte()))
                hevc -> annexB(byteArrayOf(0x02, 0x01, 0xD0.toByte(), 0x80.toByte()))
                key -> annexB(Codecs.h264Sps(level, w, h), Codecs.h264Pps, byteArrayOf(0x65, 0x88.toByte(), 0x84.toByte(), 0x21, 0xA0.toByte()))
                else -> annexB(byteArrayOf(0x41, 0x9A.toByte(), 0x21, 0xA0.toByte()))
            }
            // Slice data padded to about 600 kbps, a plausible rate for the duration probe.
            mux.writeVideo(LiveTsDemuxer.AccessUnit(0, TsMuxer.VIDEO_PID, es + ByteArray(3000) { 0x55 }, pts, pts, key))
            while (audioPts <= pts) {
                mux.writeAudio(LiveTsDemuxer.AccessUnit(1, TsMuxer.AUDIO_PID, adts(), audioPts, -1, false))
                audioPts += 1920
            }
        }
        return out.toByteArray()
    }
}

/**
 * [ts] with a second AAC track: each audio packet is repeated on PID 0x102 and the PMT names both,
 * English on 0x101 and German on 0x102. The German frames carry 0x11 where the English carry silence.
 */
fun TestMedia.twoAudioTs(seconds: Int): ByteArray {
    val src = ts(seconds)
    val out = java.io.ByteArrayOutputStream()
    var pmtCc = 0
    for (at in src.indices step 188) {
        val pkt = src.copyOfRange(at, at + 188)
        val pid = ((pkt[1].toInt() and 0x1F) shl 8) or (pkt[2].toInt() and 0xFF)
        when (pid) {
            TsMuxer.PMT_PID -> out.write(pmt(pmtCc++))
            // A short PES ends its packet, so the last bytes are the frame's payload.
            TsMuxer.AUDIO_PID -> { out.write(pkt); out.write(pkt.copyOf().apply { this[2] = 0x02; fill(0x11, 180, 188) }) }
            else -> out.write(pkt)
        }
    }
    return out.toByteArray()
}

private fun pmt(cc: Int): ByteArray {
    fun stream(type: Int, pid: Int, lang: String?) = byteArrayOf(type.toByte(), (0xE0 or (pid shr 8)).toByte(), pid.toByte()) +
        if (lang == null) byteArrayOf(0xF0.toByte(), 0) else byteArrayOf(0xF0.toByte(), 6, 0x0A, 4) + lang.toByteArray() + 0
    val body = byteArrayOf(0, 1, 0xC1.toByte(), 0, 0, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0) +
        stream(0x1B, 0x100, null) + stream(0x0F, 0x101, "eng") + stream(0x0F, 0x102, "deu")
    val len = body.size + 4
    val section = byteArrayOf(0x02, (0xB0 or (len shr 8)).toByte(), len.toByte()) + body
    var crc = 0xFFFFFFFF.toInt()
    for (b in section) {
        crc = crc xor ((b.toInt() and 0xFF) shl 24)
        repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
    }
    val head = byteArrayOf(0x47, (0x40 or (TsMuxer.PMT_PID shr 8)).toByte(), TsMuxer.PMT_PID.toByte(), (0x10 or (cc and 0xF)).toByte(), 0)
    val payload = head + section + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    return payload + ByteArray(188 - payload.size) { 0xFF.toByte() }
}

/** The picture size the first H.264 SPS in this Annex-B access unit gives. */
fun ByteArray.spsSize(): Pair<Int, Int> {
    val at = (0 until size - 4).first { this[it].toInt() == 0 && this[it + 1].toInt() == 0 && this[it + 2].toInt() == 1 && (this[it + 3].toInt() and 0x1F) == 7 } + 3
    val sps = androidx.media3.container.NalUnitUtil.parseSpsNalUnit(this, at, size)
    return sps.width to sps.height
}

/** Whether [part] occurs in this array. */
fun ByteArray.has(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

/**
 * Reads a relay's [url] as a client would, on its own thread while Android's clock runs on (the
 * relays pace by it), and demuxes it: the stream types of the program and the first [units] access units.
 */
fun nz.co.ralvavia.cobratv.start.Dart.readRelay(url: String, units: Int = 40): Pair<List<Int?>, List<LiveTsDemuxer.AccessUnit>> {
    val types = ArrayList<Int?>()
    val got = ArrayList<LiveTsDemuxer.AccessUnit>()
    val demux = LiveTsDemuxer(object : LiveTsDemuxer.Sink {
        override fun onProgram(video: LiveTsDemuxer.Track?, audio: LiveTsDemuxer.Track?) { types += listOf(video?.streamType, audio?.streamType) }
        override fun onAccessUnit(au: LiveTsDemuxer.AccessUnit) { got += au }
    })
    val reader = Thread {
        runCatching {
            Loopback.open(url).use { input ->
                val buf = ByteArray(188 * 32)
                while (synchronized(got) { got.size } < units) { val n = input.read(buf); if (n < 0) break; synchronized(got) { demux.feed(buf.copyOf(n), n) } }
            }
        }
    }.apply { start() }
    waitFor(10_000) { !reader.isAlive }
    return synchronized(got) { types.toList() to got.toList() }
}

/** A loopback HTTP server for the tests; [routes] maps a path to its body and content type. */
class Loopback : AutoCloseable {
    val routes = HashMap<String, Pair<ByteArray, String>>()
    /** Streams sent as a live source would: in small pieces, a little at a time. */
    val paced = HashMap<String, ByteArray>()
    var paceMs = 40L
    /** Paths requested, in order. */
    val requests = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)

    init {
        server.createContext("/") { ex ->
            synchronized(requests) { requests += ex.requestURI.path }
            paced[ex.requestURI.path]?.let { body ->
                ex.sendResponseHeaders(200, 0)
                runCatching { ex.responseBody.use { out -> body.asList().chunked(18_800).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(paceMs) } } }
                ex.close()
                return@createContext
            }
            val r = routes[ex.requestURI.path]
            if (r == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            ex.responseHeaders.add("Content-Type", r.second)
            val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split('-')?.mapNotNull { it.toIntOrNull() }
            val body = if (range == null) r.first else r.first.copyOfRange(range[0], minOf(range.getOrNull(1) ?: Int.MAX_VALUE, r.first.size - 1) + 1)
            runCatching {
                ex.sendResponseHeaders(if (range == null) 200 else 206, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    companion object {
        /** A client's GET on [url] over a plain socket; the stream starts at the body. */
        fun open(url: String): java.io.InputStream {
            val u = java.net.URI(url)
            val s = java.net.Socket(u.host, u.port).apply { soTimeout = 5_000 }
            s.getOutputStream().write("GET ${u.path} HTTP/1.1\r\nHost: ${u.host}\r\n\r\n".toByteArray())
            val input = java.io.BufferedInputStream(s.getInputStream())
            var last = 0
            while (true) { val b = input.read(); if (b < 0) break; last = (last shl 8) or b; if (last == 0x0D0A0D0A) break }
            return input
        }
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}
