package nz.co.ralvavia.cobratv.start

import android.media.AudioTrack
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's speaker is a host: an AudioTrack takes no more than its buffer holds, and once it
 * plays, its playback head moves through what was written at the track's sample rate in real time,
 * waiting where the written frames run out, as a device's does.
 */
@Implements(AudioTrack::class)
class Speaker : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var written = 0L
    private var played = 0L
    private var since = 0L
    private var running = false

    /** Frames played by now. */
    private fun head(): Long {
        if (!running) return played
        val now = System.nanoTime()
        val due = played + (now - since) * track.sampleRate / 1_000_000_000L
        if (due <= written) return due
        played = written
        since = now
        return played
    }

    private fun hold() { played = head(); since = System.nanoTime() }

    /** The bytes of [size] that fit in the buffer now. */
    private fun room(size: Int): Int {
        val frame = track.format.frameSizeInBytes.coerceAtLeast(1)
        return minOf(size.toLong(), (track.bufferSizeInFrames - (written - head())).coerceAtLeast(0) * frame).toInt() / frame * frame
    }

    private fun wrote(bytes: Int): Int {
        if (bytes > 0) { hold(); written += bytes / track.format.frameSizeInBytes.coerceAtLeast(1) }
        return bytes
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int =
        wrote(super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes), format, isBlocking))

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int =
        wrote(super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes), format, isBlocking))

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation
    override fun play() {
        super.play()
        hold()
        running = true
    }

    @Implementation
    protected fun native_pause() {
        hold()
        running = false
    }

    @Implementation
    override fun flush() {
        super.flush()
        written = 0
        played = 0
        since = System.nanoTime()
    }
}
