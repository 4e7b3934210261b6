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
            ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(BUFFER, BUFFER, passThrough))
            list(mime, encoder = false)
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

    private fun list(mime: String, encoder: Boolean) {
        val video = mime.startsWith("video/")
        val format = if (video) MediaFormat.createVideoFormat(mime, 1920, 1088)
        else MediaFormat.createAudioFormat(mime, 48000, 2)
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(encoder)
            .apply {
                if (video) {
                    setProfileLevels(
                        // Baseline, main and high (HEVC: main, main 10) at a level above any stream's.
                        arrayOf(1, 2, 8).map { p -> MediaCodecInfo.CodecProfileLevel().apply { profile = p; level = 0x2000000 } }.toTypedArray(),
                    )
                    setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
                }
            }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("c2.cobra.stand-in.${mime.substringAfter('/')}.${if (encoder) "encoder" else "decoder"}")
                .setIsEncoder(encoder)
                .setIsHardwareAccelerated(true)
                .setCapabilities(caps)
                .build(),
        )
    }
}
