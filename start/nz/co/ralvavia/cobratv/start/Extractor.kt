package nz.co.ralvavia.cobratv.start

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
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

        /** MPEG-TS through the app's own demuxer: H.264 with its SPS/PPS, HEVC, and AAC without ADTS headers. */
        private fun demux(source: String): Pair<List<MediaFormat>, List<Sample>> {
            val bytes = if (source.contains("://")) URL(source).readBytes() else File(source).readBytes()
            val formats = ArrayList<MediaFormat>()
            val samples = ArrayList<Sample>()
            val track = HashMap<Int, Int>()
            var base = -1L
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
                    if (au.kind == 0 && au.keyframe && !formats[t].containsKey("csd-0")) {
                        nals(data).filter { (it[0].toInt() and 0x1F) in 7..8 }.forEachIndexed { i, nal ->
                            formats[t].setByteBuffer("csd-$i", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + nal))
                        }
                    }
                    if (au.kind == 1 && formats[t].getString(MediaFormat.KEY_MIME) == "audio/mp4a-latm") data = data.copyOfRange(7, data.size)
                    samples += Sample(data, (au.pts - base) * 1000 / 90, if (au.keyframe) MediaExtractor.SAMPLE_FLAG_SYNC else 0, t)
                }
            })
            demux.feed(bytes, bytes.size)
            demux.end()
            return formats to samples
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
