package nz.co.ralvavia.cobratv.transcode

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import java.nio.ByteBuffer
import java.util.ArrayDeque

/**
 * Transcodes source audio (one elementary-stream sample per call, no ADTS) into AAC-LC at the
 * source's sample rate and channel count. Any source codec the platform can decode works,
 * because the decoder normalises to PCM before the encoder: feed ES samples, get ADTS AAC
 * frames with their output PTS (90 kHz) via [onAac].
 */
class AudioAacTranscoder(
    private val sourceFormat: MediaFormat,
    private val bitRate: Int,
    /** Receives each ADTS frame and its PTS in 90 kHz units; called on the audio thread. */
    private val onAac: (adts: ByteArray, pts90k: Long) -> Unit
) {
    private val thread = HandlerThread("cast-audio").apply { start() }
    private val handler = Handler(thread.looper)

    private lateinit var decoder: MediaCodec
    private lateinit var encoder: MediaCodec
    private var started = false
    private var failed = false

    private val sampleRate = if (sourceFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE))
        sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 48000
    private val channels = if (sourceFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
        sourceFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2

    // Async-codec shared state — all mutation serialised by [lock] (callbacks run on the audio
    // handler, feed() enqueues samples from the caller's thread).
    private class Sample(val data: ByteArray, val ptsUs: Long)
    private class Pcm(val data: ByteArray, val ptsUs: Long)
    private val lock = Any()
    private val pendingIn = ArrayDeque<Sample>()
    private val freeDecIn = ArrayDeque<Int>()
    private val pcm = ArrayDeque<Pcm>()
    private val freeEncIn = ArrayDeque<Int>()

    fun isFailed() = failed

    fun start(): Boolean {
        return try {
            // With no MIME type this returns false without setting failed or creating either
            // codec.
            val mime = sourceFormat.getString(MediaFormat.KEY_MIME) ?: return false
            decoder = MediaCodec.createDecoderByType(mime)
            decoder.setCallback(decoderCallback, handler)
            // Both codecs are configured before either is started, so a configure failure releases
            // them without any callback having run.
            decoder.configure(sourceFormat, null, null, 0)

            val outFmt = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                // Each decoded PCM buffer is copied whole into one encoder input buffer, so it
                // must fit in this size. For example, 1024 samples of 16-bit stereo are 4096
                // bytes. A larger buffer makes put() throw, which sets failed.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32 * 1024)
            }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            encoder.setCallback(encoderCallback, handler)
            encoder.configure(outFmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            decoder.start()
            encoder.start()
            started = true
            dbg("started dec=$mime ${sampleRate}Hz ${channels}ch")
            true
        } catch (t: Throwable) {
            dbg("start EXCEPTION $t"); failed = true; release(); false
        }
    }

    /** Queue one ES sample (raw, from the demuxer). Non-blocking: enqueue + drive the async
     *  decoder; [onAac] fires later (on the audio thread) for each encoded frame. */
    fun feed(data: ByteArray, ptsUs: Long) {
        if (!started || failed) return
        // Samples are enqueued under the lock. The codec is only touched from the posted pump on
        // the audio thread.
        synchronized(lock) { pendingIn.add(Sample(data, ptsUs)) }
        handler.post { pumpDecIn() }
    }

    /** Decoder async callbacks (audio handler). onOutput → PCM queue → feed the encoder. */
    private val decoderCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            synchronized(lock) { freeDecIn.add(index) }; pumpDecIn()
        }
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int,
                                             info: MediaCodec.BufferInfo) {
            try {
                if (info.size > 0) {
                    // The PCM is copied out before releaseOutputBuffer, which hands the buffer
                    // back to the decoder.
                    val out = codec.getOutputBuffer(index)
                    if (out != null) {
                        val pcmData = ByteArray(info.size)
                        out.position(info.offset); out.get(pcmData, 0, info.size)
                        synchronized(lock) { pcm.add(Pcm(pcmData, info.presentationTimeUs)) }
                        pumpEncIn()
                    }
                }
                // Released even when empty, so the decoder does not run out of output buffers.
                codec.releaseOutputBuffer(index, false)
            } catch (t: Throwable) { dbg("dec out EXC $t"); failed = true }
        }
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            dbg("dec ERROR $e"); failed = true
        }
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
    }

    /** Encoder async callbacks (audio handler). onOutput → ADTS → [onAac]. */
    private val encoderCallback = object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
            synchronized(lock) { freeEncIn.add(index) }; pumpEncIn()
        }
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int,
                                             info: MediaCodec.BufferInfo) {
            try {
                val out = codec.getOutputBuffer(index)
                if (out != null && info.size > 0 &&
                    (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // frameLen counts the 7 header bytes, so a 371-byte payload gives 378.
                    val adts = ByteArray(7 + info.size)
                    writeAdtsHeader(adts, adts.size)
                    out.position(info.offset); out.get(adts, 7, info.size)
                    // The 90 kHz conversion: 1_000_000 µs becomes 90_000.
                    onAac(adts, info.presentationTimeUs * 90L / 1000L)
                }
                codec.releaseOutputBuffer(index, false)
            } catch (t: Throwable) { failed = true }
        }
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
            dbg("enc ERROR $e"); failed = true
        }
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
    }

    /** Feed queued AU → decoder whenever an input buffer is free. Audio handler only. */
    private fun pumpDecIn() {
        while (true) {
            val (inBuf, s) = synchronized(lock) {
                if (freeDecIn.isEmpty() || pendingIn.isEmpty()) return
                freeDecIn.poll() to pendingIn.poll()
            }
            try {
                // A null buffer skips to the next free index, and the polled sample is not
                // requeued.
                val ib = decoder.getInputBuffer(inBuf) ?: continue
                ib.clear(); ib.put(s.data)
                decoder.queueInputBuffer(inBuf, 0, s.data.size, s.ptsUs, 0)
            } catch (t: Throwable) { failed = true; return }
        }
    }

    /** Feed queued PCM → encoder whenever an input buffer is free. Audio handler only. */
    private fun pumpEncIn() {
        while (true) {
            val (inBuf, p) = synchronized(lock) {
                if (freeEncIn.isEmpty() || pcm.isEmpty()) return
                freeEncIn.poll() to pcm.poll()
            }
            try {
                val eb = encoder.getInputBuffer(inBuf) ?: continue
                eb.clear(); eb.put(p.data)
                encoder.queueInputBuffer(inBuf, 0, p.data.size, p.ptsUs, 0)
            } catch (t: Throwable) { failed = true; return }
        }
    }

    /** Write a 7-byte ADTS header (LC, current rate/channels) for a [frameLen]-byte frame. */
    private fun writeAdtsHeader(b: ByteArray, frameLen: Int) {
        val freqIdx = samplingFreqIndex(sampleRate)
        val chanCfg = channels
        b[0] = 0xFF.toByte()                                             // syncword
        b[1] = 0xF1.toByte()                                             // syncword + MPEG-4 + layer0 + no CRC
        b[2] = (((2 - 1) shl 6) or (freqIdx shl 2) or ((chanCfg shr 2) and 1)).toByte() // profile=AAC-LC
        // The 3-bit channel config is split: the top bit goes in byte 2 and the low two bits here.
        // frameLen is 13 bits: 2 bits here, 8 in byte 4 and 3 in byte 5.
        b[3] = (((chanCfg and 3) shl 6) or ((frameLen shr 11) and 0x3)).toByte()
        b[4] = ((frameLen shr 3) and 0xFF).toByte()
        // 0x1F here plus the six high bits of byte 6 set buffer fullness to 0x7FF. The low two
        // bits of byte 6 are 0, meaning one raw data block.
        b[5] = (((frameLen and 7) shl 5) or 0x1F).toByte()
        b[6] = 0xFC.toByte()                                             // buffer fullness low + 1 frame
    }

    fun release() {
        started = false
        // The codecs are stopped before the thread quits, and the queues are cleared last so stale
        // buffer indices are never fed to a released codec.
        runCatching { if (::decoder.isInitialized) { decoder.stop(); decoder.release() } }
        runCatching { if (::encoder.isInitialized) { encoder.stop(); encoder.release() } }
        runCatching { thread.quitSafely() }
        synchronized(lock) {
            pendingIn.clear(); freeDecIn.clear(); pcm.clear(); freeEncIn.clear()
        }
    }

    /**
     * A rate missing from this table is written as index 3, the 48000 Hz entry.
     */
    private fun samplingFreqIndex(rate: Int): Int = when (rate) {
        96000 -> 0; 88200 -> 1; 64000 -> 2; 48000 -> 3; 44100 -> 4; 32000 -> 5
        24000 -> 6; 22050 -> 7; 16000 -> 8; 12000 -> 9; 11025 -> 10; 8000 -> 11
        else -> 3
    }

    private fun dbg(m: String) = println("CBRELAY vodaudio $m")
}
