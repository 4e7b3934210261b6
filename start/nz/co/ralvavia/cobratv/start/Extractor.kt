/*
 * Answers MediaExtractor's calls under Robolectric from sample lists held in memory. setDataSource
 * fills the track formats and one time-sorted list holding every track's samples. It takes them
 * from tracks registered with add, else from an AVI file through Media3, else from MPEG-TS bytes
 * through LiveTsDemuxer. A cursor then walks that list, and skip moves it past samples of
 * unselected tracks, so tracks must be selected before reading. The AVI path gathers samples
 * through Collected track outputs. The TS path builds formats from the program, then fills in size
 * and codec config from the first keyframe and the first ADTS header.
 */
package nz.co.ralvavia.cobratv.start

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.NalUnitUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor as Media3Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.avi.AviExtractor
import java.io.EOFException
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import nz.co.ralvavia.cobratv.transcode.HevcSps
import nz.co.ralvavia.cobratv.transcode.LiveTsDemuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's MediaExtractor is a host: this stand-in carries the tracks registered for a source
 * with [Extractor.add], or else demuxes an AVI file or an MPEG-TS file or URL, and reads every
 * selected track in time order.
 */
@Implements(MediaExtractor::class)
class Extractor {
    /**
     * One sample as readSampleData hands it over: its bytes, time in microseconds, MediaExtractor
     * flags (the avi and demux paths set only SAMPLE_FLAG_SYNC or 0) and the index into formats of
     * its track.
     */
    class Sample(val data: ByteArray, val timeUs: Long, val flags: Int, val track: Int)

    private var formats: List<MediaFormat> = emptyList()
    /**
     * Samples of all tracks merged into one list, sorted by time once in setDataSource.
     */
    private var samples: List<Sample> = emptyList()
    private val selected = HashSet<Int>()
    /**
     * Cursor into samples; at or past samples.size means end of stream, which the getters report
     * as -1 for track and time and 0 for flags.
     */
    private var at = 0

    @Implementation
    fun setDataSource(path: String, headers: Map<String, String>?) {
        // Registered tracks come first; avi returns null for anything that is not an existing AVI
        // file, URLs included, so MPEG-TS is the fallback.
        val (f, s) = registered[path] ?: avi(path) ?: demux(path)
        formats = f
        // sortedBy is stable, so samples with equal times keep the order they were collected in.
        samples = s.sortedBy { it.timeUs }
    }

    @Implementation fun getTrackCount(): Int = formats.size

    @Implementation fun getTrackFormat(index: Int): MediaFormat = formats[index]

    /**
     * Skipping right away puts the cursor on the first sample of a selected track, so a read after
     * selectTrack needs no advance first.
     */
    @Implementation fun selectTrack(index: Int) { selected += index; skip() }

    @Implementation fun getSampleTrackIndex(): Int = samples.getOrNull(at)?.track ?: -1

    @Implementation fun getSampleTime(): Long = samples.getOrNull(at)?.timeUs ?: -1

    @Implementation fun getSampleFlags(): Int = samples.getOrNull(at)?.flags ?: 0

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        // Past the end it answers -1, as MediaExtractor does; otherwise the whole sample is put at
        // offset, so the buffer must hold data.size bytes from there or put throws.
        val s = samples.getOrNull(at) ?: return -1
        buffer.position(offset)
        buffer.put(s.data)
        return s.data.size
    }

    /**
     * Answers false once the cursor has passed the last sample of a selected track.
     */
    @Implementation fun advance(): Boolean { at++; skip(); return at < samples.size }

    @Implementation fun release() {}

    private fun skip() { while (at < samples.size && samples[at].track !in selected) at++ }

    companion object {
        /**
         * Tracks per source string given to add, shared by every instance and matched by exact
         * path or URL.
         */
        private val registered = HashMap<String, Pair<List<MediaFormat>, List<Sample>>>()

        /** Tracks for [source] (a path or URL), as a device's extractor would report them. */
        fun add(source: String, formats: List<MediaFormat>, samples: List<Sample>) { registered[source] = formats to samples }

        /**
         * An AVI file through Media3's AviExtractor, null for any other source. The video is named
         * by its FourCC as a device names DivX and Xvid; other tracks as Media3 reports them.
         */
        private fun avi(source: String): Pair<List<MediaFormat>, List<Sample>>? {
            val file = File(source)
            if (!file.isFile) return null
            val data = FileDataSource()
            // Each call closes the source and reopens it at position, with an input that knows its
            // absolute position and the file's length; this is how RESULT_SEEK is served.
            fun at(position: Long): DefaultExtractorInput {
                data.close()
                data.open(DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(position).build())
                return DefaultExtractorInput(data, position, file.length())
            }
            try {
                var input = at(0)
                val avi = AviExtractor()
                // sniff only peeks: a non-AVI file returns null so setDataSource falls back to
                // demux, and resetPeekPosition lets read start again from byte 0.
                if (!avi.sniff(input)) return null
                input.resetPeekPosition()
                val tracks = ArrayList<Collected>()
                avi.init(object : ExtractorOutput {
                    // Each new track gets the next list index, so a sample's track equals the
                    // position of its format in the list built below.
                    override fun track(id: Int, type: Int) = Collected(tracks.size).also { tracks += it }
                    override fun endTracks() {}
                    override fun seekMap(seekMap: SeekMap) {}
                })
                val seek = PositionHolder()
                // Reads until end of input; RESULT_CONTINUE falls through the when and loops,
                // RESULT_SEEK reopens the file where the extractor asked.
                while (true) when (avi.read(input, seek)) {
                    Media3Extractor.RESULT_END_OF_INPUT -> break
                    Media3Extractor.RESULT_SEEK -> input = at(seek.position)
                }
                val formats = tracks.map { t ->
                    val f = t.format!!
                    if (!MimeTypes.isVideo(f.sampleMimeType)) MediaFormat.createAudioFormat(f.sampleMimeType!!, f.sampleRate, f.channelCount)
                    else MediaFormat.createVideoFormat(when (videoFourCc(file)?.uppercase()) {
                        "DIVX", "DX50" -> "video/divx"
                        "XVID" -> "video/xvid"
                        else -> f.sampleMimeType!!
                    }, f.width, f.height)
                }
                // Samples are joined track after track here; setDataSource sorts them by time.
                return formats to tracks.flatMap { it.samples }
            } finally {
                // Closes whatever at() last opened, on every exit including the null returns.
                data.close()
            }
        }

        /** The compression FourCC of the first video stream's BITMAPINFOHEADER. */
        private fun videoFourCc(file: File): String? {
            // ISO-8859-1 maps each byte to one char, so string indices are byte offsets; only the
            // first 64 KiB is searched.
            val head = String(file.inputStream().use { it.readNBytes(1 shl 16) }, Charsets.ISO_8859_1)
            val vids = head.indexOf("vids")
            val strf = head.indexOf("strf", vids)
            // The FourCC sits 24 bytes after "strf": chunk id and size (4 each), then biSize,
            // biWidth, biHeight (4 each), biPlanes and biBitCount (2 each); "strf" at 200 gives
            // bytes 224..227.
            return if (vids < 0 || strf < 0 || strf + 28 > head.length) null else head.substring(strf + 24, strf + 28)
        }

        /** One track's format and samples, with their times and key flags. */
        private class Collected(val index: Int) : TrackOutput {
            var format: Format? = null
            val samples = ArrayList<Sample>()
            /**
             * Bytes delivered but not yet claimed by sampleMetadata.
             */
            private var pending = ByteArray(0)

            override fun format(format: Format) { this.format = format }

            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
                val bytes = ByteArray(length)
                // read may return fewer than length bytes; only those n are kept, and n is
                // returned so the extractor asks again for the rest.
                val n = input.read(bytes, 0, length)
                // End of input is passed back only when the caller allows it; otherwise
                // EOFException.
                if (n == C.RESULT_END_OF_INPUT) { if (allowEndOfInput) return n else throw EOFException() }
                pending += bytes.copyOf(n)
                return n
            }

            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
                val bytes = ByteArray(length)
                data.readBytes(bytes, 0, length)
                pending += bytes
            }

            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
                // offset counts bytes that came after this sample's end: with 100 pending, size 60
                // and offset 10, the sample is bytes 30..89 and the last 10 stay pending; bytes
                // before end - size are dropped.
                val end = pending.size - offset
                // Media3's key-frame flag becomes MediaExtractor's sync flag; no other flag is
                // carried over.
                val sync = if (flags and C.BUFFER_FLAG_KEY_FRAME != 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0
                samples += Sample(pending.copyOfRange(end - size, end), timeUs, sync, index)
                pending = pending.copyOfRange(end, pending.size)
            }
        }

        /**
         * MPEG-TS through the app's own demuxer: video of its own size with its parameter sets, and AAC
         * of its own rate and channels, without ADTS headers.
         */
        private fun demux(source: String): Pair<List<MediaFormat>, List<Sample>> {
            // The whole stream is read into memory first, from a URL when the source has "://",
            // else from a file.
            val bytes = if (source.contains("://")) URL(source).readBytes() else File(source).readBytes()
            val formats = ArrayList<MediaFormat>()
            val samples = ArrayList<Sample>()
            // Maps the demuxer's access-unit kind (0 video, 1 audio) to the index of its format.
            val track = HashMap<Int, Int>()
            // PTS of the first access unit of any kind; every sample time is relative to it.
            var base = -1L
            var audioDescribed = false
            val demux = LiveTsDemuxer(object : LiveTsDemuxer.Sink {
                override fun onProgram(video: LiveTsDemuxer.Track?, audio: LiveTsDemuxer.Track?) {
                    video?.let {
                        track[0] = formats.size
                        // 320x240 holds until describeVideo reads the real size from a keyframe's
                        // SPS.
                        formats += MediaFormat.createVideoFormat(if (LiveTsDemuxer.isHevc(it.streamType)) "video/hevc" else "video/avc", 320, 240)
                    }
                    audio?.let {
                        track[1] = formats.size
                        // 48000 Hz and 2 channels hold until describeAdts reads the first AAC
                        // frame; non-AAC audio keeps them.
                        formats += MediaFormat.createAudioFormat(if (LiveTsDemuxer.isAac(it.streamType)) "audio/mp4a-latm" else "audio/mpeg", 48000, 2)
                    }
                }

                override fun onAccessUnit(au: LiveTsDemuxer.AccessUnit) {
                    // Units of a kind the program did not declare, or that come before onProgram,
                    // are dropped.
                    val t = track[au.kind] ?: return
                    if (base < 0) base = au.pts
                    var data = au.data
                    val format = formats[t]
                    // Runs only while csd-0 is missing: a keyframe whose SPS gives no size leaves
                    // it unset, so the next keyframe tries again.
                    if (au.kind == 0 && au.keyframe && !format.containsKey("csd-0")) describeVideo(format, nals(data))
                    if (au.kind == 1 && format.getString(MediaFormat.KEY_MIME) == "audio/mp4a-latm") {
                        if (!audioDescribed) { audioDescribed = true; describeAdts(format, data) }
                        // Drops the first 7 bytes, the ADTS header, so samples are raw AAC; only
                        // the first frame's header is read.
                        data = data.copyOfRange(7, data.size)
                    }
                    // PTS counts a 90 kHz clock; ×1000/90 gives microseconds, e.g. 9000 ticks
                    // after base → 100000 µs.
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
                // HEVC's NAL type is bits 1..6 of the first byte; 32, 33 and 34 are VPS, SPS and
                // PPS, e.g. 0x42 → 33.
                val sets = nals.filter { (it[0].toInt() shr 1 and 0x3F) in 32..34 }
                // If no set yields a size the format is left as it was, so csd-0 stays absent and
                // the next keyframe retries.
                val size = sets.firstNotNullOfOrNull { HevcSps.dimensions(it) } ?: return
                format.setInteger(MediaFormat.KEY_WIDTH, size.width)
                format.setInteger(MediaFormat.KEY_HEIGHT, size.height)
                // All sets go into csd-0 in stream order, each behind a 4-byte start code.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sets.fold(ByteArray(0)) { all, nal -> all + start + nal }))
                return
            }
            // H.264's NAL type is the low 5 bits: 0x67 → 7 (SPS), 0x68 → 8 (PPS).
            val sets = nals.filter { (it[0].toInt() and 0x1F) in 7..8 }
            val sps = sets.firstOrNull { (it[0].toInt() and 0x1F) == 7 } ?: return
            val parsed = NalUnitUtil.parseSpsNalUnit(sps, 0, sps.size)
            format.setInteger(MediaFormat.KEY_WIDTH, parsed.width)
            format.setInteger(MediaFormat.KEY_HEIGHT, parsed.height)
            // csd-N follows the order the sets came in, each with its start code put back.
            sets.forEachIndexed { i, nal -> format.setByteBuffer("csd-$i", ByteBuffer.wrap(start + nal)) }
        }

        /** The audio's sample rate and channel count from its ADTS header. */
        private fun describeAdts(format: MediaFormat, frame: ByteArray) {
            val rates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
            // The sampling-frequency index is bits 2..5 of byte 2, e.g. 0x50 → 4 → 44100; indexes
            // 13..15 have no rate, so the rate is then kept.
            val index = (frame[2].toInt() shr 2) and 0x0F
            if (index < rates.size) format.setInteger(MediaFormat.KEY_SAMPLE_RATE, rates[index])
            // The channel configuration is the last bit of byte 2 and the top two of byte 3: bytes
            // 0x50, 0x80 → (0 shl 2) or 2 = 2 channels.
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, ((frame[2].toInt() and 1) shl 2) or ((frame[3].toInt() shr 6) and 3))
        }

        private fun nals(es: ByteArray): List<ByteArray> {
            val starts = ArrayList<Int>()
            // Records the index just past each 00 00 01; a 4-byte start code is found by its last
            // three bytes.
            for (i in 0 until es.size - 3) if (es[i].toInt() == 0 && es[i + 1].toInt() == 0 && es[i + 2].toInt() == 1) starts += i + 3
            return starts.mapIndexed { n, s ->
                var end = if (n + 1 < starts.size) starts[n + 1] - 3 else es.size
                // Trimming trailing zeros drops the extra zero of the next 4-byte start code: 00
                // 00 00 01 67 AA 00 00 00 01 68 BB gives [67 AA] and [68 BB].
                while (end > s && es[end - 1].toInt() == 0) end--
                es.copyOfRange(s, end)
            }
        }
    }
}
