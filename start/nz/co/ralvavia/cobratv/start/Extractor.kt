package nz.co.ralvavia.cobratv.start

import android.media.MediaExtractor
import android.media.MediaFormat
import androidx.media3.container.NalUnitUtil
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import nz.co.ralvavia.cobratv.transcode.HevcSps
import nz.co.ralvavia.cobratv.transcode.LiveTsDemuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's MediaExtractor is a host: this stand-in carries the tracks registered for a source
 * with [Extractor.add], or else demuxes an MPEG-TS file or URL, and reads every selected track in
 * time order.
 */
@Implements(MediaExtractor::class)
class Extractor {
    class Sample(val data: ByteArray, val timeUs: Long, val flags: Int, val track: Int)

    private var formats: List<MediaFormat> = emptyList()
    private var samples: List<Sample> = emptyList()
    private val selected = HashSet<Int>()
    private var at = 0

    @Implementation
    fun setDataSource(path: String, headers: Map<String, String>?) {
        val (f, s) = registered[path] ?: demux(path)
        formats = f
        samples = s.sortedBy { it.timeUs }
    }

    @Implementation fun getTrackCount(): Int = formats.size

    @Implementation fun getTrackFormat(index: Int): MediaFormat = formats[index]

    @Implementation fun selectTrack(index: Int) { selected += index; skip() }

    @Implementation fun getSampleTrackIndex(): Int = samples.getOrNull(at)?.track ?: -1

    @Implementation fun getSampleTime(): Long = samples.getOrNull(at)?.timeUs ?: -1

    @Implementation fun getSampleFlags(): Int = samples.getOrNull(at)?.flags ?: 0

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val s = samples.getOrNull(at) ?: return -1
        buffer.position(offset)
        buffer.put(s.data)
        return s.data.size
    }

    @Implementation fun advance(): Boolean { at++; skip(); return at < samples.size }

    @Implementation fun release() {}

    private fun skip() { while (at < samples.size && samples[at].track !in selected) at++ }

    companion object {
        private val registered = HashMap<String, Pair<List<MediaFormat>, List<Sample>>>()

        /** Tracks for [source] (a path or URL), as a device's extractor would report them. */
        fun add(source: String, formats: List<MediaFormat>, samples: List<Sample>) { registered[source] = formats to samples }

        /**
         * MPEG-TS through the app's own demuxer: video of its own size with its parameter sets, and AAC
         * of its own rate and channels, without ADTS headers.
         */
        private fun demux(source: String): Pair<List<MediaFormat>, List<Sample>> {
            val bytes = if (source.contains("://")) URL(source).readBytes() else File(source).readBytes()
            val formats = ArrayList<MediaFormat>()
            val samples = ArrayList<Sample>()
            val track = HashMap<Int, Int>()
            var base = -1L
            var audioDescribed = false
            val demux = LiveTsDemuxer(object : LiveTsDemuxer.Sink {
                override fun onProgram(video: LiveTsDemuxer.Track?, audio: LiveTsDemuxer.Track?) {
                    video?.let {
                        track[0] = formats.size
                        formats += MediaFormat.createVideoFormat(if (LiveTsDemuxer.isHevc(it.streamType)) "video/hevc" else "video/avc", 320, 240)
                    }
                    audio?.let {
                        track[1] = formats.size
                        formats += MediaFormat.createAudioFormat(if (LiveTsDemuxer.isAac(it.streamType)) "audio/mp4a-latm" else "audio/mpeg", 48000, 2)
                    }
                }

                override fun onAccessUnit(au: LiveTsDemuxer.AccessUnit) {
                    val t = track[au.kind] ?: return
                    if (base < 0) base = au.pts
                    var data = au.data
                    val format = formats[t]
                    if (au.kind == 0 && au.keyframe && !format.containsKey("csd-0")) describeVideo(format, nals(data))
                    if (au.kind == 1 && format.getString(MediaFormat.KEY_MIME) == "audio/mp4a-latm") {
                        if (!audioDescribed) { audioDescribed = true; describeAdts(format, data) }
                        data = data.copyOfRange(7, data.size)
                    }
                    samples += Sample(data, (au.pts - base) * 1000 / 90, if (au.keyframe) MediaExtractor.SAMPLE_FLAG_SYNC else 0, t)
                }
            })
            demux.feed(bytes, bytes.size)
            demux.end()
            return formats to samples
        }

        /**
         * The video's own size from its SPS, and its parameter sets as the codec config: H.264's SPS
         * and PPS as csd-0 and csd-1, HEVC's VPS, SPS and PPS together as csd-0.
         */
        private fun describeVideo(format: MediaFormat, nals: List<ByteArray>) {
            val start = byteArrayOf(0, 0, 0, 1)
            if (format.getString(MediaFormat.KEY_MIME) == "video/hevc") {
                val sets = nals.filter { (it[0].toInt() shr 1 and 0x3F) in 32..34 }
                val size = sets.firstNotNullOfOrNull { HevcSps.dimensions(it) } ?: return
                format.setInteger(MediaFormat.KEY_WIDTH, size.width)
                format.setInteger(MediaFormat.KEY_HEIGHT, size.height)
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sets.fold(ByteArray(0)) { all, nal -> all + start + nal }))
                return
            }
            val sets = nals.filter { (it[0].toInt() and 0x1F) in 7..8 }
            val sps = sets.firstOrNull { (it[0].toInt() and 0x1F) == 7 } ?: return
            val parsed = NalUnitUtil.parseSpsNalUnit(sps, 0, sps.size)
            format.setInteger(MediaFormat.KEY_WIDTH, parsed.width)
            format.setInteger(MediaFormat.KEY_HEIGHT, parsed.height)
            sets.forEachIndexed { i, nal -> format.setByteBuffer("csd-$i", ByteBuffer.wrap(start + nal)) }
        }

        /** The audio's sample rate and channel count from its ADTS header. */
        private fun describeAdts(format: MediaFormat, frame: ByteArray) {
            val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
            val index = (frame[2].toInt() shr 2) and 0x0F
            if (index < rates.size) format.setInteger(MediaFormat.KEY_SAMPLE_RATE, rates[index])
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, ((frame[2].toInt() and 1) shl 2) or ((frame[3].toInt() shr 6) and 3))
        }

        private fun nals(es: ByteArray): List<ByteArray> {
            val starts = ArrayList<Int>()
            for (i in 0 until es.size - 3) if (es[i].toInt() == 0 && es[i + 1].toInt() == 0 && es[i + 2].toInt() == 1) starts += i + 3
            return starts.mapIndexed { n, s ->
                var end = if (n + 1 < starts.size) starts[n + 1] - 3 else es.size
                while (end > s && es[end - 1].toInt() == 0) end--
                es.copyOfRange(s, end)
            }
        }
    }
}
