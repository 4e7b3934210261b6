package nz.co.ralvavia.cobratv.exoplayer

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.Player

/**
 * Holds at most one parked [PlayerCore] so a following session can adopt it instead of building a new
 * player. Parked entries expire after [PARK_LIMIT_MS].
 */
internal object PlayerHandoff {
    private const val TAG = "CobraHandoff"
    const val PARK_LIMIT_MS = 5_000L

    private class Parked(val core: PlayerCore, val detach: () -> Unit, val expiry: Runnable)

    private val parked = HashMap<String, Parked>()
    /**
     * Expiry runnables run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var seq = 0

    /** Parks [core], releasing any entry parked before it, and returns the token to adopt it with. */
    fun park(core: PlayerCore, detach: () -> Unit): String {
        // Copies the keys first because release removes from the map while it is being iterated.
        parked.keys.toList().forEach { release(it, "superseded by a newer park") }
        // The counter only grows, so a token from an earlier park never matches a later entry.
        val token = "handoff-${++seq}"
        val expiry = Runnable { release(token, "not adopted within ${PARK_LIMIT_MS}ms") }
        parked[token] = Parked(core, detach, expiry)
        handler.postDelayed(expiry, PARK_LIMIT_MS)
        Log.i(TAG, "park token=$token player=${core.playerId}")
        return token
    }

    /**
     * The parked core for [token] if it matches [live] and [hardwareOnly], is still playing with a rendered
     * frame and [refuse] returns no reason; otherwise the core is released and null is returned.
     */
    fun take(token: String, live: Boolean, hardwareOnly: Boolean,
             refuse: ((PlayerCore) -> String?)? = null): PlayerCore? {
        val entry = parked.remove(token) ?: run {
            Log.i(TAG, "adopt token=$token — nothing parked, building a fresh player")
            return null
        }
        // Cancels the timer so an adopted core is not released when the expiry would have fired.
        handler.removeCallbacks(entry.expiry)
        val core = entry.core
        val state = core.player.playbackState
        val fits = core.isLive == live && core.hardwareOnly == hardwareOnly
        val running = core.player.playerError == null &&
            (state == Player.STATE_READY || state == Player.STATE_BUFFERING) &&
            core.player.playWhenReady && core.firstFrameRendered
        // Detach runs whether the core is adopted or released.
        runCatching { entry.detach() }
        if (fits && running) {
            // A refuse callback that throws counts as no reason, so the core is adopted.
            val refusal = refuse?.let { runCatching { it(core) }.getOrNull() }
            if (refusal != null) {
                core.release()
                Log.i(TAG, "adopt token=$token refused ($refusal) — released player=${core.playerId}")
                return null
            }
            Log.i(TAG, "adopt token=$token player=${core.playerId} — no reconnect")
            return core
        }
        core.release()
        Log.i(TAG, "adopt token=$token refused (fits=$fits running=$running state=$state) " +
            "— released player=${core.playerId}")
        return null
    }

    fun release(token: String?, why: String): Boolean {
        // A null token is a no-op that returns false. So is a token already taken or expired.
        token ?: return false
        val entry = parked.remove(token) ?: return false
        handler.removeCallbacks(entry.expiry)
        runCatching { entry.detach() }
        entry.core.release()
        Log.i(TAG, "release token=$token player=${entry.core.playerId} — $why")
        return true
    }
}
