package nz.co.ralvavia.cobratv.exoplayer

/**
 * Watches live playback for audio that stopped advancing while buffer keeps arriving, and for
 * bursts of errors.
 *
 * [tick] fires once per stall when the rendered-audio counter stays unchanged for [silentAfterMs]
 * while at least [minArrivedMs] more buffer has arrived and playback isn't muted. [noteError]
 * treats errors closer than [incidentGapMs] as one incident and fires once [errorBurst] incidents
 * fall inside [errorWindowMs].
 */
internal class LiveAudioWatch(
        private val silentAfterMs: Long = 4_000,
        private val minArrivedMs: Long = 1_000,
        private val errorBurst: Int = 3,
        private val errorWindowMs: Long = 10_000,
        private val incidentGapMs: Long = 1_000,
) {
    /**
     * -1 means no counter has been seen yet, so the next non-negative count counts as a change.
     */
    private var lastAudio = -1
    private var lastAudioAt = 0L
    private var bufferedAtLastAudio = 0L
    private var fired = false

    private val errorTimes = ArrayDeque<Long>()
    private var lastErrorAt = Long.MIN_VALUE

    fun reset() {
        lastAudio = -1
        lastAudioAt = 0L
        bufferedAtLastAudio = 0L
        fired = false
        errorTimes.clear()
        lastErrorAt = Long.MIN_VALUE
    }

    /**
     * Record an error at [nowMs]. Returns true (and starts counting afresh) once [errorBurst]
     * separate incidents fall inside [errorWindowMs].
     */
    fun noteError(nowMs: Long): Boolean {
        // lastErrorAt moves on every error, so a chain of errors each under incidentGapMs apart
        // stays one incident. With the default gap, errors at 0, 500 and 900 count once.
        val sameIncident = lastErrorAt != Long.MIN_VALUE && nowMs - lastErrorAt < incidentGapMs
        lastErrorAt = nowMs
        if (sameIncident) return false
        errorTimes.addLast(nowMs)
        // An entry exactly errorWindowMs old is kept, because the test is > and not >=.
        while (errorTimes.isNotEmpty() && nowMs - errorTimes.first() > errorWindowMs) {
            errorTimes.removeFirst()
        }
        // With the defaults, incidents at 0, 3000 and 6000 fire on the third. After clearing,
        // three fresh incidents are needed.
        if (errorTimes.size >= errorBurst) {
            errorTimes.clear()
            return true
        }
        return false
    }

    /** @return true once per stall when the audio counter has been frozen for [silentAfterMs]. */
    fun tick(nowMs: Long, audioRendered: Int, bufferedAheadMs: Long, playing: Boolean, muted: Boolean = false): Boolean {
        if (!observe(nowMs, audioRendered, bufferedAheadMs, playing)) return false
        // fired stays set until the counter changes, so one stall fires only once.
        if (!fired && !muted && held(nowMs, bufferedAheadMs, silentAfterMs)) {
            fired = true
            return true
        }
        return false
    }

    /** Like [tick] but with its own threshold, answering on every call and ignoring mute. */
    fun stuckFor(nowMs: Long, audioRendered: Int, bufferedAheadMs: Long, playing: Boolean, stuckForMs: Long): Boolean =
        observe(nowMs, audioRendered, bufferedAheadMs, playing) && held(nowMs, bufferedAheadMs, stuckForMs)

    /** Tracks the audio counter; true only while playing with the counter unchanged since the last call. */
    private fun observe(nowMs: Long, audioRendered: Int, bufferedAheadMs: Long, playing: Boolean): Boolean {
        if (audioRendered >= 0 && playing) {
            // A changed counter restarts the stall clock and the buffer baseline, and re-arms
            // firing.
            if (audioRendered != lastAudio) {
                lastAudio = audioRendered
                lastAudioAt = nowMs
                bufferedAtLastAudio = bufferedAheadMs
                fired = false
                return false
            }
            return true
        }
        // When paused or given a negative counter, the counter is forgotten. After resuming, a new
        // baseline is taken first, so the pause is never measured as a stall.
        lastAudio = -1
        return false
    }

    /** The counter has been frozen for [thresholdMs] while at least [minArrivedMs] of buffer arrived. */
    private fun held(nowMs: Long, bufferedAheadMs: Long, thresholdMs: Long): Boolean =
        nowMs - lastAudioAt >= thresholdMs && bufferedAheadMs - bufferedAtLastAudio >= minArrivedMs
}
