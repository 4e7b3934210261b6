package nz.co.ralvavia.cobratv.exoplayer

/**
 * Decides whether stuck live audio is the track's fault.
 *
 * The clock is caller-injected so the judgement stays pure.
 */
class LiveAudioStuckRule(
    private val againWithinMs: Long = 60_000L,
) {
    /**
     * Only the most recent rebuild is remembered, across all slots.
     */
    private var rebuiltKey: String? = null
    private var rebuiltAt: Long = 0L

    fun reset() {
        rebuiltKey = null
        rebuiltAt = 0L
    }

    /**
     * Whether the track is to blame: true when audio was passed through, or when the same slot
     * is stuck again within [againWithinMs] of its last rebuild. [rebuilding] true records the
     * slot and time as rebuilt.
     */
    fun blamesTrack(nowMs: Long, key: String, passedThrough: Boolean?, rebuilding: Boolean): Boolean =
        when {
            // The renderer's own verdict wins over the check below.
            passedThrough == true -> true
            // Same slot stuck again shortly after a rebuild.
            key == rebuiltKey && nowMs - rebuiltAt <= againWithinMs -> true
            else -> {
                // Recorded only when not blamed, so a repeat within the window keeps the first
                // rebuild time. A clock that runs backward still falls inside the window.
                if (rebuilding) {
                    rebuiltKey = key
                    rebuiltAt = nowMs
                }
                false
            }
        }
}
