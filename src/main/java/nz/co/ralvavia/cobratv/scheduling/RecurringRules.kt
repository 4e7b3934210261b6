package nz.co.ralvavia.cobratv.scheduling

import android.content.Context
import android.util.Log
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import nz.co.ralvavia.cobratv.UrlScrub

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
        if (endMs > nowMs && recordAtMs >= nowMs - RecordingAlarm.LATE_START_GRACE_MS) {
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


/**
 * Recurring-rule lifecycle — a [RecordingRule] is a template; concrete scheduled recordings are
 * materialised one at a time.
 *
 * **Invariants:**
 * - a rule never owns more than one pending row,
 * - every mutation runs under the [ScheduleStore] lock,
 * - UI methods always return a consistent describe().
 */
object RecurringRules {
    /** Marks further ahead of now than this (56 days) are reset on a clock change. */
    private const val IMPLAUSIBLE_AHEAD_MS = 4_838_400_000L

    // ---- Test seam: every OS side effect goes through here. ----
    interface Effects {
        fun arm(context: Context, row: ScheduledRecording)

        fun armSoon(context: Context, row: ScheduledRecording)

        fun cancel(context: Context, id: Int)

        fun start(context: Context, id: Int)

        fun stop(context: Context, id: Int)
    }

    private object AndroidEffects : Effects {
        override fun arm(context: Context, row: ScheduledRecording) {
            RecordingAlarm.arm(context, row)
        }

        override fun armSoon(context: Context, row: ScheduledRecording) {
            RecordingAlarm.armSoon(context, row)
        }

        override fun cancel(context: Context, id: Int) {
            RecordingAlarm.cancel(context, id)
        }

        override fun start(context: Context, id: Int) {
            RecordingService.start(context, id)
        }

        override fun stop(context: Context, id: Int) {
            RecordingService.stop(context, id)
        }
    }

    /** The OS boundary. Every side effect routes through this; tests substitute it. Read live per call. */
    internal var effects: Effects = AndroidEffects

    // ---- Read helpers --------------------------------------------------------------------

    private fun rowsOf(context: Context, ruleId: String): List<ScheduledRecording> = ScheduleStore.all(context).filter { it.ruleId == ruleId }

    /** The rule's earliest pending row, if it has one. */
    private fun pendingOf(rows: List<ScheduledRecording>, now: Long): ScheduledRecording? = rows.filter { it.startAtMs > now }.minByOrNull { it.startAtMs }

    /** The first of the rule's rows whose padded window contains [now]. */
    private fun inWindowOf(rows: List<ScheduledRecording>, now: Long): ScheduledRecording? = rows.firstOrNull { it.startAtMs <= now && it.endAtMs > now }

    /**
     * The rule's effective floor at [now] — the furthest of two markers:
     * (a) [RecordingRule.lastStartMs] — the durable high-water mark;
     * (b) the episode start of every materialised row that started at/before [now].
     */
    internal fun floorFor(rule: RecordingRule, rows: List<ScheduledRecording>, now: Long): Long {
        var floor = rule.lastStartMs
        for (row in rows) {
            // Only rows that have started raise the floor. A pending future row never does, so
            // save() can recompute the pending episode and compare it.
            if (row.startAtMs <= now) floor = maxOf(floor, episodeStart(rule, row))
        }
        return floor
    }

    /** A rule occurrence as a schedulable row, carrying the rule's denormalised keys. */
    private fun rowFor(rule: RecordingRule, occ: Occurrence): ScheduledRecording = ScheduledRecording(
        id = (occ.paddedStartMs / 1_000).toInt(),
        title = rule.name,
        url = rule.url,
        startAtMs = occ.paddedStartMs,
        durationMs = occ.paddedEndMs - occ.paddedStartMs,
        channelId = rule.channelId,
        playlistId = rule.playlistId,
        ruleId = rule.ruleId,
        episodeStartMs = occ.startMs,
    )

    /** Same episode? Compares every schedulable field except `id` and `url`. */
    private fun sameEpisode(a: ScheduledRecording, b: ScheduledRecording): Boolean = a.title == b.title && a.startAtMs == b.startAtMs && a.durationMs == b.durationMs && a.channelId == b.channelId && a.playlistId == b.playlistId && a.episodeStartMs == b.episodeStartMs

    private fun drop(context: Context, row: ScheduledRecording) {
        // The alarm is cancelled before the row is removed.
        effects.cancel(context, row.id)
        ScheduleStore.remove(context, row.id)
    }

    /**
     * The episode's start within [row]'s padded window: the stored episode start when present,
     * otherwise derived from the rule's padding and duration.
     */
    internal fun episodeStart(rule: RecordingRule, row: ScheduledRecording): Long {
        // The last millisecond inside the window. maxOf keeps it at or above startAtMs for
        // zero-length rows, so coerceIn always gets a valid range (it throws when max < min).
        val rowEnd = maxOf(row.startAtMs, row.endAtMs - 1)
        // Zero or negative means no stored episode start.
        return if (row.episodeStartMs > 0) {
            row.episodeStartMs.coerceIn(row.startAtMs, rowEnd)
        } else {
            // Derived start for rows with no stored episode start. Example: startAtMs 0, endAtMs
            // 70 min, padBefore 5, padAfter 5, durationMs 60 min gives max(5, max(70-5-60, 0)) = 5
            // min. Both bounds keep the result inside the window even if the rule's padding has
            // since changed.
            minOf(maxOf(row.startAtMs + rule.padBefore * MINUTE_MS, maxOf(row.endAtMs - rule.padAfter * MINUTE_MS - rule.durationMs, row.startAtMs)), rowEnd)
        }
    }

    // ---- Materialisation -----------------------------------------------------------------

    /** Materialise every rule. Never throws — one bad rule can't stop the rest. */
    fun materialiseAll(context: Context, now: Long = System.currentTimeMillis(), startDue: Boolean = true) {
        for (rule in ScheduleStore.rules(context)) {
            try {
                materialise(context, rule.ruleId, now, startDue)
            } catch (t: Throwable) {
                Log.w(TAG, "rule ${rule.ruleId}: materialise failed: ${UrlScrub.text(t.message)}")
            }
        }
    }

    /**
     * Materialise the rule's next episode as a `scheduled` row, and return it (or null when the
     * rule is missing or disabled, or no future [nextOccurrence] is found).
     * - Already has a pending row → return it.
     * - Next in the future → insert via [ScheduleStore.insert], arm, return.
     * - Already due, `startDue=true` → start immediately through `start(id)`.
     * - Already due, `startDue=false` → row inserted and armed through `armSoon`.
     */
    fun materialise(context: Context, ruleId: String, now: Long, startDue: Boolean = true): ScheduledRecording? = synchronized(ScheduleStore) {
        val rule = ScheduleStore.getRule(context, ruleId) ?: return null
        if (!rule.enabled) return null
        val rows = rowsOf(context, ruleId)
        // Keeps the one-pending-row invariant. A second row forms only once this one has started
        // or been removed.
        pendingOf(rows, now)?.let { return it } // still pending — nothing forms until it's consumed

        // A due occurrence is started or armed soon; advance the floor past it and look once
        // more for a future one.
        var floor = floorFor(rule, rows, now)
        // At most two passes. A due occurrence is handed off and the floor moves past it, then the
        // loop looks once more for a future one. If the second is also due, both are handed off
        // and null is returned.
        repeat(2) {
            val occ = nextOccurrence(rule, now, floorStartMs = floor) ?: return null
            val row = ScheduleStore.insert(context, rowFor(rule, occ))
            // A due row is never pending (startAtMs <= now). On the next call floorFor counts its
            // episode start, so it is not inserted again.
            if (row.startAtMs > now) {
                effects.arm(context, row)
                Log.i(TAG, "rule $ruleId: next episode #${row.id} at ${row.startAtMs}")
                return row
            }
            Log.i(TAG, "rule $ruleId: episode #${row.id} is already due — late start")
            if (startDue) {
                effects.start(context, row.id)
            } else {
                effects.armSoon(context, row)
            }
            // occ.startMs equals the row's episodeStartMs, so this matches the floor floorFor
            // would compute on the next call.
            floor = maxOf(floor, occ.startMs)
        }
        return null
    }

    /**
     * Advance [RecordingRule.lastStartMs] to [row]'s episode-start anchor — "this episode has
     * been handled". Never moves the mark backwards.
     */
    fun consume(context: Context, row: ScheduledRecording) {
        // Rows with no rule id belong to no rule; there is no mark to move.
        if (row.ruleId.isEmpty()) return
        synchronized(ScheduleStore) {
            val rule = ScheduleStore.getRule(context, row.ruleId) ?: return
            val anchor = episodeStart(rule, row)
            // Equal or older anchors cause no write, so the mark only moves forward.
            if (anchor > rule.lastStartMs) ScheduleStore.putRule(context, rule.copy(lastStartMs = anchor))
        }
    }

    /**
     * Pure core of [markMissed]: the rules in [rules] whose episode ended at or before [now]
     * within the last day, with their marks advanced. Rows whose window hasn't ended and rule
     * ids with no matching rule are ignored. Mirrors [consume]'s anchor and never regresses a
     * newer mark.
     */
    internal fun doneWith(rules: List<RecordingRule>, ended: List<ScheduledRecording>, now: Long): List<RecordingRule> {
        // A mutable copy, so several ended rows of one rule build on each other and the newest
        // anchor wins.
        val byId = rules.associateBy { it.ruleId }.toMutableMap()
        val touched = linkedSetOf<String>()
        for (row in ended) {
            if (row.ruleId.isEmpty() || row.endAtMs > now) continue
            // Only rows that ended within the last day count.
            if (now - row.endAtMs >= DAY_MS) continue
            val rule = byId[row.ruleId] ?: continue
            val anchor = episodeStart(rule, row)
            if (anchor > rule.lastStartMs) {
                byId[row.ruleId] = rule.copy(lastStartMs = anchor)
                touched += row.ruleId
            }
        }
        // Only rules whose mark changed, in the order they were first advanced.
        return touched.map { byId.getValue(it) }
    }

    /**
     * Missed episodes: the rule marks of past-due rows are advanced so their episodes are
     * skipped. Returns the rule ids of all [ended] rows that belong to a rule.
     */
    fun markMissed(context: Context, ended: List<ScheduledRecording>, now: Long): Set<String> {
        // Includes rule ids whose rule is gone or whose mark didn't move.
        val ruleIds = ended.filter { it.ruleId.isNotEmpty() }.mapTo(linkedSetOf()) { it.ruleId }
        // No rule rows means no lock and no rule read.
        if (ruleIds.isEmpty()) return ruleIds
        synchronized(ScheduleStore) {
            for (rule in doneWith(ScheduleStore.rules(context), ended, now)) {
                Log.i(TAG, "rule ${rule.ruleId}: episode at ${rule.lastStartMs} missed — marked done")
                ScheduleStore.putRule(context, rule)
            }
        }
        return ruleIds
    }

    // ---- Scheduler-mediated lifecycle ----

    /** Episode finished: mark it done, remove its row, materialise the next. */
    fun endEpisode(context: Context, row: ScheduledRecording, now: Long, startDue: Boolean = true) {
        synchronized(ScheduleStore) {
            if (row.ruleId.isNotEmpty()) {
                // Best-effort: a failed mark must not keep the row from being removed.
                try {
                    consume(context, row)
                } catch (t: Throwable) {
                    Log.w(TAG, "#${row.id}: not marked done: ${UrlScrub.text(t.message)}")
                }
            }
            // Once the row is removed, only lastStartMs records this episode for floorFor.
            ScheduleStore.remove(context, row.id)
        }
        // Runs outside the block; materialise takes the lock itself.
        if (row.ruleId.isNotEmpty()) materialise(context, row.ruleId, now, startDue)
    }

    // ---- UI-driven mutations ----

    /** Save (create or edit) a rule then materialise. */
    fun save(context: Context, incoming: RecordingRule, now: Long): RecordingRule = synchronized(ScheduleStore) {
        val existing = ScheduleStore.getRule(context, incoming.ruleId)
        val rule = if (existing == null) {
            // A new rule keeps a positive incoming createdAtMs, otherwise gets now.
            incoming.copy(createdAtMs = incoming.createdAtMs.takeIf { it > 0 } ?: now)
        } else {
            incoming.copy(
                // An edit keeps the stored high-water mark, so handled episodes aren't re-armed.
                lastStartMs = existing.lastStartMs,
                createdAtMs = existing.createdAtMs.takeIf { it > 0 } ?: incoming.createdAtMs,
            )
        }
        ScheduleStore.putRule(context, rule)
        // Reconcile the one pending row against the edited shape.
        val rows = rowsOf(context, rule.ruleId)
        // The pending row is checked against what the edited rule would produce now. floorFor
        // ignores it because it hasn't started.
        pendingOf(rows, now)?.let { pending ->
            val occ = if (rule.enabled) {
                nextOccurrence(rule, now, floorStartMs = floorFor(rule, rows, now))
            } else {
                null
            }
            val fresh = occ?.let { rowFor(rule, it) }
            when {
                // Disabled, no occurrence, or a changed shape drops the row. The materialise below
                // then inserts the new one.
                fresh == null || !sameEpisode(fresh, pending) -> drop(context, pending)
                // Same episode: keep the armed row but refresh the stream url.
                fresh.url != pending.url -> ScheduleStore.put(context, pending.copy(url = fresh.url))
            }
        }
        // Uses the default startDue=true, so a due occurrence starts as soon as the rule is saved.
        // A disabled rule returns null here.
        materialise(context, rule.ruleId, now)
        rule
    }

    /**
     * Zero in nextStartMs, nextId or runningId means no such row.
     */
    private fun describe(rule: RecordingRule, rows: List<ScheduledRecording>, now: Long): Map<String, Any?> {
        val pending = pendingOf(rows, now)
        val running = inWindowOf(rows, now)
        return rule.toMap() + mapOf(
            "nextStartMs" to (pending?.startAtMs ?: 0L),
            "nextId" to (pending?.id ?: 0),
            "running" to (running != null),
            "runningId" to (running?.id ?: 0),
        )
    }

    fun describe(context: Context, ruleId: String, now: Long): Map<String, Any?>? = synchronized(ScheduleStore) {
        val rule = ScheduleStore.getRule(context, ruleId) ?: return null
        describe(rule, rowsOf(context, ruleId), now)
    }

    /** Materialise every rule and return all of them described. */
    fun list(context: Context, now: Long): List<Map<String, Any?>> {
        // Runs before the lock is taken and may start due episodes, so listing can begin
        // recordings.
        materialiseAll(context, now)
        synchronized(ScheduleStore) {
            val all = ScheduleStore.all(context)
            return ScheduleStore.rules(context).map { rule ->
                describe(rule, all.filter { it.ruleId == rule.ruleId }, now)
            }
        }
    }

    fun delete(context: Context, ruleId: String, stopRunning: Boolean, now: Long) = synchronized(ScheduleStore) {
        // Rule first so a later materialise becomes a no-op.
        ScheduleStore.removeRule(context, ruleId)
        val rows = rowsOf(context, ruleId)
        for (row in rows) {
            // Running means now falls inside the padded window.
            val running = row.startAtMs <= now && row.endAtMs > now
            when {
                !running -> drop(context, row)
                stopRunning -> {
                    // Stopped before the row is dropped. Without stopRunning the row stays and
                    // completes with no rule, and consume then returns at the missing rule.
                    effects.stop(context, row.id)
                    drop(context, row)
                }
                // stopRunning=false → leave the running row to complete.
            }
        }
    }

    /** Skip = drop the next episode and advance past it; the following one materialises automatically. */
    fun skipNext(context: Context, ruleId: String, now: Long): Long = try {
        synchronized(ScheduleStore) {
            ScheduleStore.getRule(context, ruleId) ?: return -1L
            // With no pending row, one is materialised. If that start was due, materialise returns
            // null and skip yields -1.
            val pending = pendingOf(rowsOf(context, ruleId), now)
                ?: materialise(context, ruleId, now)
                ?: return -1L
            // The mark must move before the drop. A dropped row that never started is ignored by
            // floorFor, so without it the same episode would materialise again.
            consume(context, pending)
            drop(context, pending)
            val next = materialise(context, ruleId, now)
            // Returns -1 for a missing rule or a failure, 0 when no next episode forms, otherwise
            // its start.
            next?.startAtMs ?: 0L
        }
    } catch (t: Throwable) {
        Log.w(TAG, "rule $ruleId: skip failed: ${UrlScrub.text(t.message)}")
        -1L
    }

    /**
     * Pause/resume. Disable drops the rule's future rows only — running rows complete.
     * Enable re-materialises.
     */
    fun setEnabled(context: Context, ruleId: String, enabled: Boolean, now: Long): Boolean = synchronized(ScheduleStore) {
        val rule = ScheduleStore.getRule(context, ruleId) ?: return false
        // Written only when the flag changes.
        if (rule.enabled != enabled) ScheduleStore.putRule(context, rule.copy(enabled = enabled))
        if (enabled) {
            materialise(context, ruleId, now)
        } else {
            // Only rows not yet started are dropped; rows inside their window keep running.
            for (row in rowsOf(context, ruleId).filter { it.startAtMs > now }) drop(context, row)
        }
        true
    }

    /**
     * Retarget the rule and its future rows at a new stream url. Running rows are left to
     * complete. Blank urls are rejected.
     */
    fun updateUrl(context: Context, ruleId: String, url: String, now: Long): Boolean = synchronized(ScheduleStore) {
        // Rejected before any lookup, so a blank url never reaches the rule or its rows.
        if (url.isBlank()) return false
        val rule = ScheduleStore.getRule(context, ruleId) ?: return false
        if (rule.url != url) ScheduleStore.putRule(context, rule.copy(url = url))
        // Only future rows with a different url are rewritten. Row ids and their alarms stay as
        // they are.
        for (row in rowsOf(context, ruleId).filter { it.startAtMs > now && it.url != url }) {
            ScheduleStore.put(context, row.copy(url = url))
        }
        true
    }

    /**
     * Real wall-clock change: drop every rule-owned row that has not started yet, optionally
     * clear marks stranded implausibly far ahead of now, then re-arm all alarms.
     */
    fun onClockChanged(context: Context, now: Long, resetImplausible: Boolean = true) {
        synchronized(ScheduleStore) {
            // Times of unstarted rule rows were worked out under the old clock. Rows with no rule
            // id are kept.
            for (row in ScheduleStore.all(context).filter { it.ruleId.isNotEmpty() && it.startAtMs > now }) {
                drop(context, row)
            }
            if (resetImplausible) {
                // Marks more than 56 days (4_838_400_000 ms) ahead of now are reset to 0. The
                // floor then comes from started rows only.
                for (rule in ScheduleStore.rules(context).filter { it.lastStartMs > now + IMPLAUSIBLE_AHEAD_MS }) {
                    ScheduleStore.putRule(context, rule.copy(lastStartMs = 0L))
                }
            }
        }
        // Called after the lock is released.
        RecordingAlarm.rearmAll(context)
    }
}
