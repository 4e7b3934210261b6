package nz.co.ralvavia.cobratv.exoplayer

import android.os.SystemClock
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator

/**
 * Wraps [DefaultLoadControl] and additionally starts playback once the
 * buffer is above a floor and has been refilling steadily faster than real
 * time for a while.
 */
@OptIn(UnstableApi::class)
internal class AdaptiveStartLoadControl(
    private val delegate: DefaultLoadControl,
) : LoadControl {
    private val minGainRatio: Double = 1.5
    private val sustainMs: Long = 3_000
    private val floorUs: Long = 6_000_000

    private var lastBufferedUs = 0L
    private var lastSampleMs = 0L
    private var gainingSinceMs = 0L
    // Caps the gate so it can never hold back playback indefinitely once the
    // floor is buffered -- see the hardStartAfterMs check in shouldStartPlayback.
    private val hardStartAfterMs: Long = 180_000
    private var firstAskedMs = 0L

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        // The delegate's own answer is taken first.
        if (delegate.shouldStartPlayback(parameters)) return true
        val bufferedUs = parameters.bufferedDurationUs
        val now = SystemClock.elapsedRealtime()
        if (firstAskedMs == 0L) firstAskedMs = now
        // Floor buffered and asked for long enough: start regardless of refill rate.
        if (bufferedUs >= floorUs && now - firstAskedMs >= hardStartAfterMs) return true
        val elapsed = now - lastSampleMs
        if (lastSampleMs == 0L) {
            lastSampleMs = now
            lastBufferedUs = bufferedUs
            return false
        }
        // Sample at most 4x a second.
        if (elapsed < 250) return false
        val gainUs = bufferedUs - lastBufferedUs
        lastSampleMs = now
        lastBufferedUs = bufferedUs
        val gainRatio = gainUs.toDouble() / (elapsed * 1_000.0)
        if (gainRatio < minGainRatio || bufferedUs < floorUs) {
            // Refill too slow, or too little buffered yet -- reset so the gate
            // can't fire off stale numbers.
            gainingSinceMs = 0
            return false
        }
        if (gainingSinceMs == 0L) {
            gainingSinceMs = now
            return false
        }
        return now - gainingSinceMs >= sustainMs
    }

    override fun onPrepared(playerId: PlayerId) {
        lastBufferedUs = 0
        lastSampleMs = 0
        gainingSinceMs = 0
        firstAskedMs = 0
        delegate.onPrepared(playerId)
    }

    override fun getAllocator(playerId: PlayerId): Allocator = delegate.getAllocator(playerId)

    // Everything else is the delegate's.
    override fun onTracksSelected(parameters: LoadControl.Parameters, trackGroups: TrackGroupArray, trackSelections: Array<out ExoTrackSelection?>) =
        delegate.onTracksSelected(parameters, trackGroups, trackSelections)
    override fun onStopped(playerId: PlayerId) = delegate.onStopped(playerId)
    override fun onReleased(playerId: PlayerId) = delegate.onReleased(playerId)
    override fun getBackBufferDurationUs(playerId: PlayerId): Long = delegate.getBackBufferDurationUs(playerId)
    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean = delegate.retainBackBufferFromKeyframe(playerId)
    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean = delegate.shouldContinueLoading(parameters)
}
