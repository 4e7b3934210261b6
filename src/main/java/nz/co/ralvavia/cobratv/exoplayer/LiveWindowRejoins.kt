package nz.co.ralvavia.cobratv.exoplayer

/**
 * The rejoin budget: at most [max] rejoins per [windowMs].
 *
 * [minGapMs] rule: a rejoin asked for within [minGapMs] of the last start is treated as the same
 * flap and is refused without spending a token.
 */
internal class LiveWindowRejoins(
    private val max: Int = MAX,
    private val windowMs: Long = WINDOW_MS,
    private val minGapMs: Long = MIN_GAP_MS,
) {
    private val taken = ArrayList<Long>(max)
    private var lastStartMs = -1L

    /** Admit a rejoin that really starts at [nowMs]: >0 = taken (the token number), [TOO_SOON] =
     * inside the gap (nothing spent), [SPENT] = budget dry. */
    fun take(nowMs: Long): Int {
        // A token frees up exactly windowMs after it was taken. With the defaults, one taken at 0
        // is available again at 60000.
        taken.removeAll { nowMs - it >= windowMs }
        // The gap is checked before the budget, so a request that comes too soon gets TOO_SOON
        // even when the budget is empty.
        if (lastStartMs >= 0 && nowMs - lastStartMs < minGapMs) return TOO_SOON
        if (taken.size >= max) return SPENT
        taken.add(nowMs)
        lastStartMs = nowMs
        return taken.size
    }

    /** Clear the budget and restart the gap clock at [nowMs]. */
    fun reset(nowMs: Long) {
        taken.clear()
        // The gap clock restarts too, so a take within minGapMs after a reset returns TOO_SOON.
        lastStartMs = nowMs
    }

    /** A rejoin outside the budget started: only the gap clock moves. */
    fun started(nowMs: Long) {
        lastStartMs = nowMs
    }

    companion object {
        const val MAX = 3
        const val WINDOW_MS = 60_000L
        const val MIN_GAP_MS = 3_000L
        const val TOO_SOON = -1
        const val SPENT = 0
    }
}
