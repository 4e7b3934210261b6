package nz.co.ralvavia.cobratv.exoplayer

/**
 * Carries video frame counters forward across decoder swaps so the public totals never go
 * backwards when a new counter source replaces the old one.
 *
 * State:
 *  - `current` : the counter source last seen by [reset] or [read].
 *  - `base`    : the totals banked from every finished source, minus the counts that were already
 *    present in the source passed to [reset].
 *
 * A read returns `max(0, base + counters(now))` per field.
 */
class VideoFrameTally<C>(
    /** Extracts the [FIELDS] counter values from a source. */
    private val valuesOf: (C) -> IntArray,
) {
    private var current: C? = null
    private val base = IntArray(FIELDS)

    /**
     * Start a new tally: [atOpen]'s present counts are subtracted into `base`, so the totals start
     * at zero.
     */
    fun reset(atOpen: C?) {
        current = atOpen
        base.fill(0)
        if (atOpen != null) {
            val c = valuesOf(atOpen)
            for (i in 0 until FIELDS) base[i] = -c[i]
        }
    }

    /** Totals = max(0, base + counters(now)); on a new source the previous one's counts are banked first. */
    fun read(now: C?): IntArray {
        // Identity check: a different instance with equal counts still counts as a swap.
        if (now !== current) {
            // prev is read now, at swap time. Example: reset(A) with 10 rendered gives base -10. A
            // reaches 25, then read(B) gives base 15.
            current?.let { prev -> val p = valuesOf(prev); for (i in 0 until FIELDS) base[i] += p[i] }
            current = now
        }
        // The copy keeps base free of the current source's counts.
        val totals = base.copyOf()
        now?.let { val v = valuesOf(it); for (i in 0 until FIELDS) totals[i] += v[i] }
        // A source reporting fewer than at reset would go negative, so totals are clamped to 0.
        for (i in 0 until FIELDS) if (totals[i] < 0) totals[i] = 0
        return totals
    }

    companion object {
        const val RENDERED = 0
        const val DROPPED = 1
        const val SKIPPED = 2
        const val FLUSHES = 3
        const val INITS = 4
        const val FIELDS = 5
    }
}
