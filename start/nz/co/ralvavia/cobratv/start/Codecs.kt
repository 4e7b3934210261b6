package nz.co.ralvavia.cobratv.start

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

/**
 * The device's codecs are a host: Robolectric's codec stand-ins, registered for the formats the app
 * plays and relays. Decoders pass their input through (audio decoders as PCM of the frame's length,
 * see [DeviceCodec]); the H.264 and AAC encoders answer each input buffer with an access unit of
 * that codec.
 */
object Codecs {
    private val videoDecoders = listOf("video/avc", "video/hevc", "video/mp4v-es")
    private val audioDecoders = listOf("audio/mp4a-latm", "audio/mpeg", "audio/ac3")
    private const val BUFFER = 4 shl 20

    /** Profiles with their highest level: H.264 baseline, main, high at 5.2; HEVC main, main 10 at 5.1; MPEG-4 simple at 5. */
    private val profiles = mapOf(
        "video/avc" to listOf(1 to 0x10000, 2 to 0x10000, 8 to 0x10000),
        "video/hevc" to listOf(1 to 0x10000, 2 to 0x10000),
        "video/mp4v-es" to listOf(1 to 0x80),
    )

    /** An H.264 IDR slice header in Annex-B, written at the head of each encoded buffer. */
    val encodedSlice = byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), 0x80.toByte(), 0x10, 0x0F)

    /** An H.264 baseline SPS (NAL header included) for [w]x[h] at [level] (level_idc), cropped where the size is not a whole number of macroblocks. */
    fun h264Sps(level: Int, w: Int, h: Int): ByteArray = byteArrayOf(0x67, 66, 0xC0.toByte(), level.toByte()) +
        Bits().apply {
            val mbW = (w + 15) / 16
            val mbH = (h + 15) / 16
            ue(0); ue(0); ue(2); ue(1); bit(0); ue(mbW - 1); ue(mbH - 1); bit(1); bit(1)
            if (mbW * 16 == w && mbH * 16 == h) bit(0)
            else { bit(1); ue(0); ue((mbW * 16 - w) / 2); ue(0); ue((mbH * 16 - h) / 2) }
            bit(0)
        }.done()

    /** The PPS that goes with [h264Sps]. */
    val h264Pps = byteArrayOf(0x68) + Bits().apply {
        ue(0); ue(0); bit(0); bit(0); ue(0); ue(0); ue(0); bit(0); u(2, 0); ue(1); ue(1); ue(1); bit(1); bit(0); bit(0)
    }.done()

    private val passThrough = ShadowMediaCodec.CodecConfig.Codec { input, output -> copy(input, output) }

    private fun copy(input: ByteBuffer, output: ByteBuffer) {
        val n = minOf(input.remaining(), output.remaining())
        output.put(input.duplicate().limit(input.position() + n) as ByteBuffer)
        input.position(input.position() + n)
    }

    fun register() {
        for (mime in videoDecoders + audioDecoders) {
            // Found by type (the relays) and by the listed name (the player).
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, passThrough))
            ShadowMediaCodec.addDecoder(list(mime, encoder = false), ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, passThrough))
        }
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(BUFFER, BUFFER) { input, output ->
                output.put(encodedSlice)
                input.position(input.limit())
            },
        )
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(BUFFER, BUFFER) { input, output -> copy(input, output) },
        )
    }

    /** Lists a codec in MediaCodecList and answers its name. */
    private fun list(mime: String, encoder: Boolean): String {
        val video = mime.startsWith("video/")
        val format = if (video) MediaFormat.createVideoFormat(mime, 1920, 1088)
        else MediaFormat.createAudioFormat(mime, 48000, 2)
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(encoder)
            .apply {
                if (video) {
                    setProfileLevels(
                        (profiles[mime] ?: emptyList()).map { (p, l) -> MediaCodecInfo.CodecProfileLevel().apply { profile = p; level = l } }.toTypedArray(),
                    )
                    setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                }
            }
            .build()
        val name = "c2.cobra.stand-in.${mime.substringAfter('/')}.${if (encoder) "encoder" else "decoder"}"
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setIsHardwareAccelerated(true)
                .setCapabilities(caps)
                .build(),
        )
        return name
    }
}

/**
 * Each codec at work, as a device's: an H.264 encoder first answers its codec config (an SPS and PPS
 * for the size it was configured with, flagged BUFFER_FLAG_CODEC_CONFIG), then opens each I-frame
 * interval with a key frame; an audio decoder answers each compressed frame with that frame's length
 * of 16-bit PCM, so the speaker plays it for as long as the frame lasts.
 */
@Implements(MediaCodec::class)
class DeviceCodec : ShadowMediaCodec() {
    private var encoder = false
    private var config: ByteArray? = null
    private var configSent = false
    private var lastKeyUs = Long.MIN_VALUE

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        this.encoder = encoder
        val registered: CodecConfig.Codec = ReflectionHelpers.getField(this, "fakeCodec")
        ReflectionHelpers.setField(ShadowMediaCodec::class.java, this, "fakeCodec", CodecConfig.Codec { input, output -> process(registered, input, output) })
    }

    private fun process(registered: CodecConfig.Codec, input: ByteBuffer, output: ByteBuffer) {
        config?.let { output.put(it); input.position(input.limit()); config = null; return }
        registered.process(input, output)
        val format = inputFormat
        val samples = when (format.getString(MediaFormat.KEY_MIME)) {
            MediaFormat.MIMETYPE_AUDIO_AAC -> 1024
            MediaFormat.MIMETYPE_AUDIO_MPEG -> 1152
            MediaFormat.MIMETYPE_AUDIO_AC3 -> 1536
            else -> 0
        }
        if (encoder || samples == 0) return
        val pcm = samples * format.getNumber(MediaFormat.KEY_CHANNEL_COUNT, 2).toInt() * 2
        if (output.position() < pcm) output.put(ByteArray(minOf(pcm - output.position(), output.remaining())))
    }

    @Implementation
    override fun native_queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        val format = inputFormat
        var mark = 0
        if (encoder && format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_VIDEO_AVC) {
            val intervalUs = (format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL, 1).toFloat() * 1_000_000).toLong()
            if (!configSent) {
                configSent = true
                val w = format.getInteger(MediaFormat.KEY_WIDTH)
                val h = format.getInteger(MediaFormat.KEY_HEIGHT)
                val start = byteArrayOf(0, 0, 0, 1)
                config = start + Codecs.h264Sps(if (w * h <= 1280 * 720) 31 else 40, w, h) + start + Codecs.h264Pps
                mark = MediaCodec.BUFFER_FLAG_CODEC_CONFIG
            } else if (lastKeyUs == Long.MIN_VALUE || presentationTimeUs - lastKeyUs >= intervalUs) {
                lastKeyUs = presentationTimeUs
                mark = MediaCodec.BUFFER_FLAG_KEY_FRAME
            }
        }
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags or mark)
    }
}

/** Writes the bits of a NAL unit's payload: fixed-width and Exp-Golomb fields. */
class Bits {
    private val out = ByteArrayOutputStream()
    private var cur = 0
    private var n = 0
    fun u(bits: Int, v: Long) { for (i in bits - 1 downTo 0) bit(((v shr i) and 1L).toInt()) }
    fun ue(v: Int) { val x = v + 1; val len = 32 - Integer.numberOfLeadingZeros(x); u(len - 1, 0); u(len, x.toLong()) }
    fun bit(b: Int) { cur = (cur shl 1) or b; if (++n == 8) { out.write(cur); cur = 0; n = 0 } }
    /** rbsp_trailing_bits, with emulation prevention applied. */
    fun done(): ByteArray {
        bit(1); while (n != 0) bit(0)
        val raw = out.toByteArray(); val esc = ByteArrayOutputStream(); var zeros = 0
        for (b in raw) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { esc.write(3); zeros = 0 }
            esc.write(v); zeros = if (v == 0) zeros + 1 else 0
        }
        return esc.toByteArray()
    }
}
