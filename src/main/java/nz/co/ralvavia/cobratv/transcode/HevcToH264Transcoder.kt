/*
 * Decodes compressed video access units and re-encodes them as H.264 at a new size, with every
 * codec callback running on one handler thread. feed converts each unit's PTS to microseconds and
 * queues it; the pump loops pair queued units with free decoder input buffers. Each decoded frame
 * is rate-limited by keep, scaled on the CPU and queued for the encoder the same way. Encoder
 * output goes to onH264 with its PTS in 90 kHz ticks, and the stored codec-config bytes are put in
 * front of each keyframe. start must succeed before feed does anything, and release stops both
 * codecs, quits the thread and empties the queues.
 */
package nz.co.ralvavia.cobratv.transcode

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import java.util.ArrayDeque

/**
 * Re-encodes source video (HEVC, H.264, MPEG-4 Part 2, ...; one access unit per call) as H.264 at
 * [dstW]x[dstH]. The decoder's YUV frames are scaled on the CPU and handed to the encoder, both
 * async on one handler thread. Each encoded access unit reaches [onH264] as Annex-B with its PTS
 * in 90 kHz ticks and its keyframe flag; keyframes carry the SPS/PPS in front so the muxed stream
 * decodes from any of them.
 */
class HevcToH264Transcoder(
    private val csd: ByteArray,
    private val sourceMime: String,
    private val srcW: Int,
    private val srcH: Int,
    private val dstW: Int,
    private val dstH: Int,
    private val frameRate: Int,
    private val bitRate: Int,
    /** Decoded frames closer than this to the last one kept are dropped. */
    private val minFrameUs: Long,
    /** Receives each Annex-B access unit, its PTS (90 kHz) and whether it is a keyframe. */
    private val onH264: (data: ByteArray, pts90k: Long, key: Boolean) -> Unit,
) {
    /**
     * Both codecs' callbacks and every pump posted by feed run on this thread, so pumping, scaling
     * and keep never run concurrently with each other.
     */
    private val thread = HandlerThread("cast-video").apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * Both codecs are created in start; release checks isInitialized, so it still works after
     * start failed partway through.
     */
    private lateinit var decoder: MediaCodec
    private lateinit var encoder: MediaCodec
    /**
     * started becomes true only after both codecs have started. failed latches on any codec error
     * or exception and is never cleared, so after that point feed drops all input.
     */
    private var started = false
    private var failed = false

    /**
     * Holds compressed units on the decoder side and scaled YUV frames on the encoder side, both
     * with their PTS in microseconds.
     */
    private class Frame(val data: ByteArray, val ptsUs: Long)
    private val lock = Any()
    /**
     * Each pump needs one entry from each of its two queues: a waiting frame and a free
     * input-buffer index from onInputBufferAvailable. All four queues are guarded by lock.
     */
    private val pendingIn = ArrayDeque<Frame>()
    private val freeDecIn = ArrayDeque<Int>()
    private val yuv = ArrayDeque<Frame>()
    private val freeEncIn = ArrayDeque<Int>()

    /** Planar (I420) unless the decoder reports semi-planar (NV12) output. */
    private var semiPlanar = false
    /**
     * Long.MIN_VALUE means nothing has been kept yet, so the first decoded frame always passes
     * keep.
     */
    private var lastKeptUs = Long.MIN_VALUE
    /**
     * The encoder's latest codec-config buffer. It stays empty until the encoder emits one and is
     * replaced if a later one arrives.
     */
    private var config = ByteArray(0)

    /**
     * Callbacks are set before configure, as MediaCodec's async mode requires. Any exception marks
     * the transcoder failed and releases it, which quits the thread, so a failed instance cannot
     * be started again.
     */
    fun start(): Boolean {
        return try {
            val inFmt = MediaFormat.createVideoFormat(sourceMime, srcW, srcH).apply {
                // With no csd, the decoder gets no csd-0 and has to find its parameter sets in the
                // stream itself.
                if (csd.isNotEmpty()) setByteBuffer("csd-0", java.nio.ByteBuffer.wrap(csd))
            }
            decoder = MediaCodec.createDecoderByType(sourceMime)
            decoder.setCallback(decoderCallback, handler)
            decoder.configure(inFmt, null, null, 0)

            val outFmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, dstW, dstH).apply {
                // The encoder is told to expect planar I420 because that is the layout scale
                // always writes: the Y plane, then the U plane, then the V plane.
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                // A keyframe every second, so a client tuning in waits at most that long.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            encoder.setCallback(encoderCallback, handler)
            encoder.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            decoder.start()
            encoder.start()
            started = true
            dbg("started $sourceMime ${srcW}x$srcH -> avc ${dstW}x$dstH")
            true
        } catch (t: Throwable) {
            dbg("start EXCEPTION $t"); failed = true; release(); false
        }
    }

    /** Queue one access unit with its PTS in 90 kHz ticks. Never blocks. */
    fun feed(data: ByteArray, pts: Long) {
        if (!started || failed) return
        // 90 kHz ticks to microseconds, truncating. For example, 1800 ticks becomes 1800 * 1000 /
        // 90 = 20000 µs.
        synchronized(lock) { pendingIn.add(Frame(data, pts * 1000L / 90L)) }
        // Only queues the work; the buffer is actually filled on the handler thread once a decoder
        // input buffer is free.
        handler.post { pumpDecIn() }
    }

    private val decoderCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            synchronized(lock) { freeDecIn.add(index) }; pumpDecIn()
        }
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            try {
                val out = codec.getOutputBuffer(index)
                // keep is checked before copying, so a dropped frame costs no copy and no scale.
                // Its buffer is still released below.
                if (out != null && info.size > 0 && keep(info.presentationTimeUs)) {
                    val frame = ByteArray(info.size)
                    // The bytes are copied out, starting at info.offset, because the codec
                    // reclaims the buffer after releaseOutputBuffer.
                    out.position(info.offset); out.get(frame, 0, info.size)
                    synchronized(lock) { yuv.add(Frame(scale(frame), info.presentationTimeUs)) }
                    pumpEncIn()
                }
                // Every output buffer, kept or dropped, has to go back to the codec, or the
                // decoder runs out of output buffers and stalls.
                codec.releaseOutputBuffer(index, false)
            } catch (t: Throwable) { dbg("dec out EXC $t"); failed = true }
        }
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            dbg("dec ERROR $e"); failed = true
        }
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
            // Only an explicit semi-planar colour format switches scale to interleaved chroma; a
            // missing key or any other format is read as planar.
            semiPlanar = format.containsKey(MediaFormat.KEY_COLOR_FORMAT) &&
                format.getInteger(MediaFormat.KEY_COLOR_FORMAT) ==
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        }
    }

    private val encoderCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            synchronized(lock) { freeEncIn.add(index) }; pumpEncIn()
        }
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            try {
                val out = codec.getOutputBuffer(index)
                if (out != null && info.size > 0) {
                    val au = ByteArray(info.size)
                    out.position(info.offset); out.get(au, 0, info.size)
                    // The config buffer is not forwarded on its own; it is stored and prepended to
                    // the next keyframes.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        config = au
                    } else {
                        val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                        // Microseconds back to 90 kHz ticks. For example, 40000 µs becomes 40000 *
                        // 90 / 1000 = 3600 ticks.
                        onH264(if (key) config + au else au, info.presentationTimeUs * 90L / 1000L, key)
                    }
                }
                codec.releaseOutputBuffer(index, false)
            } catch (t: Throwable) { dbg("enc out EXC $t"); failed = true }
        }
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            dbg("enc ERROR $e"); failed = true
        }
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
    }

    /** The frame-rate cap: true if [ptsUs] is at least [minFrameUs] after the last frame kept. */
    private fun keep(ptsUs: Long): Boolean {
        // The comparison is against the last kept frame, not the last one seen. With minFrameUs
        // 30000 and frames every 20000 µs, the frames at 0, 40000 and 80000 are kept, and 20000
        // and 60000 are dropped (each only 20000 after a kept frame), giving 40 ms spacing.
        if (lastKeptUs != Long.MIN_VALUE && ptsUs - lastKeptUs < minFrameUs) return false
        lastKeptUs = ptsUs
        return true
    }

    /** Nearest-neighbour scale of one YUV 4:2:0 frame from the source size to the output size. */
    private fun scale(src: ByteArray): ByteArray {
        val out = ByteArray(dstW * dstH * 3 / 2)
        val ySize = srcW * srcH
        // Input shorter than a full source frame gets the blank output buffer back unscaled.
        if (src.size < ySize * 3 / 2) return out
        for (y in 0 until dstH) {
            // Each output row and column maps to a source one by integer division. For example,
            // going from width 1920 to 1280, output x = 2 reads source x = 2 * 1920 / 1280 = 3.
            val sy = y * srcH / dstH
            for (x in 0 until dstW) out[y * dstW + x] = src[sy * srcW + x * srcW / dstW]
        }
        // Chroma planes are half size in each direction, rounded down for odd sizes.
        val cw = dstW / 2; val ch = dstH / 2; val scw = srcW / 2; val sch = srcH / 2
        val dU = dstW * dstH; val dV = dU + cw * ch
        for (y in 0 until ch) {
            val sy = y * sch / ch
            for (x in 0 until cw) {
                val sx = x * scw / cw
                if (semiPlanar) {
                    // A semi-planar source holds interleaved U/V pairs after the Y plane, in rows
                    // srcW bytes wide, so pair sx starts at sx * 2 with U first and V second.
                    out[dU + y * cw + x] = src[ySize + sy * srcW + sx * 2]
                    out[dV + y * cw + x] = src[ySize + sy * srcW + sx * 2 + 1]
                } else {
                    // In a planar source, the U plane starts at ySize with a row stride of scw,
                    // and the V plane follows it after scw * sch bytes.
                    out[dU + y * cw + x] = src[ySize + sy * scw + sx]
                    out[dV + y * cw + x] = src[ySize + scw * sch + sy * scw + sx]
                }
            }
        }
        return out
    }

    /**
     * Takes one buffer index and one unit together under the lock, then fills the buffer outside
     * the lock. It returns as soon as either queue is empty, and any exception, such as a unit
     * larger than the buffer, marks the transcoder failed.
     */
    private fun pumpDecIn() {
        while (true) {
            val (inBuf, f) = synchronized(lock) {
                if (freeDecIn.isEmpty() || pendingIn.isEmpty()) return
                freeDecIn.poll() to pendingIn.poll()
            }
            try {
                val ib = decoder.getInputBuffer(inBuf) ?: continue
                ib.clear(); ib.put(f.data)
                decoder.queueInputBuffer(inBuf, 0, f.data.size, f.ptsUs, 0)
            } catch (t: Throwable) { failed = true; return }
        }
    }

    /**
     * The encoder-side twin of pumpDecIn, feeding scaled frames into free encoder input buffers.
     */
    private fun pumpEncIn() {
        while (true) {
            val (inBuf, f) = synchronized(lock) {
                if (freeEncIn.isEmpty() || yuv.isEmpty()) return
                freeEncIn.poll() to yuv.poll()
            }
            try {
                val eb = encoder.getInputBuffer(inBuf) ?: continue
                eb.clear(); eb.put(f.data)
                encoder.queueInputBuffer(inBuf, 0, f.data.size, f.ptsUs, 0)
            } catch (t: Throwable) { failed = true; return }
        }
    }

    /**
     * Can be called more than once: each step is wrapped in runCatching, so stopping an already
     * released codec throws nothing out. started is cleared first so that feed ignores new input.
     */
    fun release() {
        started = false
        runCatching { if (::decoder.isInitialized) { decoder.stop(); decoder.release() } }
        runCatching { if (::encoder.isInitialized) { encoder.stop(); encoder.release() } }
        runCatching { thread.quitSafely() }
        synchronized(lock) { pendingIn.clear(); freeDecIn.clear(); yuv.clear(); freeEncIn.clear() }
    }

    /**
     * Writes to standard output with a fixed prefix.
     */
    private fun dbg(m: String) = println("CBRELAY video $m")
}
