package nz.co.ralvavia.cobratv.exoplayer

/**
 * Tracks how many video decoders are riding on the CURRENT Surface, counted
 * at init or hand-over. [maxOnSurface] is the high-water mark of that count.
 * [surfaceDestroyed] resets the layer; [refreshDue] is the soft-refresh
 * predicate, and [refreshed] records that a refresh ran.
 */
class SurfaceDecoderBudget {
    /** From-scratch decoder inits on this Surface. */
    var inits = 0
        private set

    /** Decoders currently holding this Surface (from-scratch + hand-offs). */
    var onSurface = 0
        private set

    /** High-water mark of [onSurface]. */
    var maxOnSurface = 0
        private set

    /** Soft-refreshes executed this session. */
    var refreshes = 0
        private set

    /** A decoder initialized FROM SCRATCH. */
    fun decoderInitialized() {
        inits++
        bump()
    }

    /** A decoder took a carried-over codec — seats the decoder, adds no init. */
    fun decoderCarriedOver() {
        bump()
    }

    /** A decoder failed — it still counts as seated on the Surface. */
    fun decoderFailed() {
        bump()
    }

    /** The Surface is gone — no decoders remain on it. */
    fun surfaceDestroyed() {
        // inits and maxOnSurface survive, so only the live count restarts.
        onSurface = 0
    }

    /** True when a soft-refresh is due: at least [cap] decoders ride the
     * surface. A cap of 0 or less disables it. */
    fun refreshDue(cap: Int): Boolean = cap > 0 && onSurface >= cap

    /** A soft-refresh ran; the Surface count starts over. */
    fun refreshed() {
        // Unlike surfaceDestroyed(), this also counts the refresh; inits is kept.
        refreshes++
        onSurface = 0
    }

    private fun bump() {
        // maxOnSurface is never lowered, so it keeps the session-wide peak across resets.
        onSurface++
        if (onSurface > maxOnSurface) maxOnSurface = onSurface
    }
}
