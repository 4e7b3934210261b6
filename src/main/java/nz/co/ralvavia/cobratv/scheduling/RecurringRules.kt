package nz.co.ralvavia.cobratv.scheduling

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

// Pure recurring-rules evaluator: a deterministic scan for a rule's next
// occurrence. Wall-clock times are resolved to real instants via
// `wallClockToMs` rather than relying on Calendar's lenient resolution.

private const val MINUTE_MS = 60_000L
private const val DAY_MS = 86_400_000L
private const val TAG = "CobraSchedule"

/**
 * Next (startMs, recordAtMs, endMs) window at/after [nowMs], scanning up to 8
 * days ahead, or null if nothing fits (disabled/invalid/all days disabled).
 *
 * An occurrence at/before [floorStartMs], or on the same local day as it, is
 * never returned. [floorStartMs] defaults to `rule.lastStartMs` (0 = none).
 */
fun nextOccurrence(
    rule: RecordingRule,
    nowMs: Long,
    tz: TimeZone = TimeZone.getDefault(),
    floorStartMs: Long = rule.lastStartMs,
): Occurrence? {
    // Bits above the seven day bits are ignored.
    val days = rule.daysMask and 0x7F
    if (!rule.enabled || days == 0 || rule.durationMs <= 0) return null
    val startMinute = rule.startMinute
    // Rechecked because the public constructor does not validate.
    if (startMinute < 0 || startMinute >= 1440) return null
    val padBefore = rule.padBefore * MINUTE_MS
    val padAfter = rule.padAfter * MINUTE_MS

    // Anything sharing the floor's local day is ignored.
    val floorLocalDay = if (floorStartMs > 0) localDay(floorStartMs, tz) else -1

    // Starting from the later of now and the floor skips days the floor has already excluded.
    val todayNow = GregorianCalendar(tz).also { it.timeInMillis = maxOf(nowMs, floorStartMs) }
    // Anchor each scanned day as UTC midnight of the local date so adding
    // whole days never crosses a DST boundary; the wall-clock instant is then
    // resolved via [wallClockToMs].
    val scanDay = GregorianCalendar(TimeZone.getTimeZone("UTC")).apply {
        // Clearing zeroes the time fields so each day is exactly UTC midnight of that date.
        clear()
        set(
            todayNow.get(Calendar.YEAR),
            todayNow.get(Calendar.MONTH),
            todayNow.get(Calendar.DAY_OF_MONTH),
        )
    }

    // Today plus a full week, so every enabled weekday is reached even when today's slot has
    // passed.
    for (i in 0 until 8) {
        if (i > 0) scanDay.add(Calendar.DAY_OF_MONTH, 1)
        val dow = scanDay.get(Calendar.DAY_OF_WEEK) // 1=Sun..7=Sat
        // Sunday (1) gives (1+5)%7 = 6; Monday (2) gives 0.
        val bit = (dow + 5) % 7 // 0=Mon..6=Sun
        if (days and (1 shl bit) == 0) continue

        val dayMs = scanDay.timeInMillis
        val rawStartMs = dayMs + startMinute.toLong() * MINUTE_MS
        val startMs = wallClockToMs(rawStartMs, tz)
        // Never re-fire anything already fired, and never emit more than one
        // entry per local day.
        if (floorStartMs > 0 && (startMs <= floorStartMs || localDay(startMs, tz) == floorLocalDay)) {
            continue
        }
        val recordAtMs = startMs - padBefore
        val endMs = startMs + rule.durationMs + padAfter
        // Must not have ended and recording may begin at most 5 minutes late, e.g. at 20:04 a
        // 20:00 recordAt is taken, at 20:06 it is skipped.
        if (endMs > nowMs && recordAtMs >= nowMs - 5 * MINUTE_MS) {
            return Occurrence(startMs, recordAtMs, endMs)
        }
    }
    return null
}

/** YYYYMMDD of [ms] in [tz]. */
private fun localDay(ms: Long, tz: TimeZone): Int {
    val cal = GregorianCalendar(tz).also { it.timeInMillis = ms }
    return cal.get(Calendar.YEAR) * 10000 +
        (cal.get(Calendar.MONTH) + 1) * 100 +
        cal.get(Calendar.DAY_OF_MONTH)
}

/**
 * Resolves a wall-clock time (encoded in a UTC anchor, i.e. the wall time is
 * treated as if it were UTC) to the real epoch instant in [tz]. Tries the
 * offsets of the neighbouring days and keeps the earliest candidate whose own
 * offset matches; if none matches (a spring-forward gap), returns the
 * instant of the offset transition.
 */
fun wallClockToMs(wallAsUtcMs: Long, tz: TimeZone): Long {
    // Offsets a day either side bracket any single transition; away from one they are equal.
    val offsets = intArrayOf(
        tz.getOffset(wallAsUtcMs - DAY_MS),
        tz.getOffset(wallAsUtcMs + DAY_MS),
    )
    var best = Long.MAX_VALUE
    for (off in offsets) {
        val cand = wallAsUtcMs - off
        // A candidate holds only if the zone's offset at that instant is the one assumed; the
        // earliest wins when a fall-back repeats the wall time.
        if (tz.getOffset(cand) == off && cand < best) best = cand
    }
    if (best != Long.MAX_VALUE) return best
    // In a spring-forward gap lo carries the pre-transition offset and hi the post-transition one.
    var lo = wallAsUtcMs - offsets[1]
    var hi = wallAsUtcMs - offsets[0]
    if (lo >= hi) return hi
    // Nonexistent wall time: bisect to the first instant after the transition.
    while (hi - lo > 1) {
        val mid = lo + (hi - lo) / 2
        // Keeps lo before the transition, so hi ends on its first millisecond; a one-hour gap
        // takes about 22 steps.
        if (tz.getOffset(mid) == offsets[0]) lo = mid else hi = mid
    }
    return hi
}
