package nz.co.ralvavia.cobratv.start

import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The device's codecs are a host: Robolectric's codec stand-ins, registered for the formats the app
 * plays and relays. Decoders pass their input through; the H.264 and AAC encoders answer each input
 * buffer with an access unit of that codec.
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
