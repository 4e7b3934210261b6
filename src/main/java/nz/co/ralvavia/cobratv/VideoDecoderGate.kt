package nz.co.ralvavia.cobratv

import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

/**
 * Process-wide record of who uses the video decoders, so a thumbnail grab
 * never runs while a player is active.
 *
 * Players register through [playerAcquired]/[playerReleased]. Only one grab
 * runs at a time, and a failed [tryGrab] means the caller skips this cycle
 * instead of blocking.
 */
object VideoDecoderGate {
    private val players = AtomicInteger(0)
    private val grabToken = Semaphore(1)

    fun playerAcquired() { players.incrementAndGet() }
    fun playerReleased() { players.updateAndGet { (it - 1).coerceAtLeast(0) } }

    val playerActive: Boolean get() = players.get() > 0

    /** Caller must [endGrab] exactly once after this returns true. */
    fun tryGrab(): Boolean {
        // Cheap refusal without touching the token.
        if (playerActive) return false
        if (!grabToken.tryAcquire()) return false
        // Re-check under the token: a player may have registered between the
        // first check and the acquire.
        if (playerActive) { grabToken.release(); return false }
        return true
    }

    fun endGrab() { grabToken.release() }
}
