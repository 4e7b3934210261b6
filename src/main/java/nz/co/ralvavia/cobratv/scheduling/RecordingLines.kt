package nz.co.ralvavia.cobratv.scheduling

import java.util.concurrent.ConcurrentHashMap

/**
 * The capture-line state of recording: which recordings capture, which are
 * parked behind a line's current holder, and when the service may stop
 * itself.
 *
 * A recording whose line is held by another one either parks behind the
 * holder (when the holder ends within HANDOFF_SLACK_MS of its start) or is
 * declined as an overlap.
 */
class RecordingLines(
    private val sameLine: (ScheduledRecording, ScheduledRecording) -> Boolean = ::mayShareLine,
) {
    /** What [onStart] decided for this recording. */
    sealed class Start {
        /** The recording is already running. */
        object AlreadyRecording : Start()

        /** No running recording holds its line; it starts now. */
        object Begin : Start()

        /** Parked behind the line's holder; [blockerOverdue] is set when the holder's end time has passed. */
        data class Queued(val blockerId: Int, val blockerOverdue: Boolean) : Start()

        /**
         * A recording already holds the line past the handoff window — the
         * new one is neither started nor parked.
         */
        data class Overlap(val blockerId: Int) : Start()
    }

    private val recording = ConcurrentHashMap<Int, ScheduledRecording>()

    /** Parked recording ids per line holder, in arrival order. */
    private val queuedBehind = HashMap<Int, MutableList<Int>>()

    /** Most recent start id passed to [startArrived]. */
    private var lastStartId = 0

    /** Start id passed to [startSettled] — see stopId. */
    private var settledStartId = 0

    private var closed = false

    /** Live read view of the running recordings. */
    val running: Map<Int, ScheduledRecording> get() = recording

    /** Records the newest start id. */
    fun startArrived(startId: Int) { lastStartId = startId }

    /** Checkpoint where an empty, settled drain has just been observed. */
    fun startSettled(startId: Int) { settledStartId = startId }

    /**
     * The id to stop with: the newest arrived start, but only when nothing
     * is recording and the last settle was taken at that start; otherwise
     * null.
     */
    fun stopId(): Int? {
        // A start that arrives after the last settle makes the settle stale, so stopping waits
        // until a new settle is taken at that start id.
        val idleClean = recording.isEmpty() && settledStartId == lastStartId
        return if (idleClean) lastStartId else null
    }

    /** Decide onStart for a recording command. */
    fun onStart(item: ScheduledRecording, now: Long): Start {
        if (recording.containsKey(item.id)) return Start.AlreadyRecording
        val line = holderOfLine(item)
        return when {
            line == null -> { recording[item.id] = item; Start.Begin }
            // Holder ends at start + 60_000 or earlier: parked; one millisecond later: declined.
            // With start 0, an end of 60_000 queues and an end of 60_001 is an overlap.
            line.endAtMs > item.startAtMs + HANDOFF_SLACK_MS -> Start.Overlap(line.id)
            else -> {
                queue(line.id, item.id)
                Start.Queued(line.id, line.endAtMs <= now)
            }
        }
    }

    /** User stop — a parked waiter must not start behind a stop. */
    fun stop(id: Int) {
        // This only removes the id from the parked lists. It does not remove a running recording.
        queuedBehind.values.forEach { it.remove(id) }
    }

    /**
     * [id] left its line. Its parked waiters either inherit a free line
     * (returned so the caller can start them) or are parked behind the
     * recording that now holds their line.
     */
    fun finished(id: Int, lookup: (Int) -> ScheduledRecording?): List<ScheduledRecording> {
        recording.remove(id)
        // The holder is removed from the running set even when closed or when nothing waits on it.
        val waiting = queuedBehind.remove(id) ?: return emptyList()
        if (closed) return emptyList() // no hand-overs after close
        val starts = mutableListOf<ScheduledRecording>()
        for (waiterId in waiting) {
            val waiter = lookup(waiterId) ?: continue
            // A waiter that is already recording is neither restarted nor parked again.
            if (recording.containsKey(waiterId)) continue
            val line = holderOfLine(waiter)
            // A waiter started earlier in this loop now holds the line, so later waiters on the
            // same line park behind it instead of also starting.
            if (line != null) queue(line.id, waiterId) else {
                recording[waiterId] = waiter
                starts.add(waiter)
            }
        }
        return starts
    }

    /** Closes the lines: waiters are dropped and none will inherit a line. */
    fun close() {
        closed = true
        queuedBehind.clear()
    }

    /**
     * Returns a copy, so callers cannot change the queue.
     */
    fun waitingFor(blockerId: Int): List<Int> = queuedBehind[blockerId]?.toList() ?: emptyList()

    private fun holderOfLine(item: ScheduledRecording) =
        recording.values.firstOrNull { sameLine(it, item) }

    /** A recording waits behind one holder at most; later claims keep first place. */
    private fun queue(blockerId: Int, id: Int) {
        // A recording already parked keeps its first place even if a later claim names a different
        // holder.
        if (queuedBehind.values.any { id in it }) return
        queuedBehind.getOrPut(blockerId) { mutableListOf() }.add(id)
    }

    companion object {
        /**
         * A holder ending no later than this after a new recording's start
         * does not count as an overlap; the new recording is parked instead.
         */
        const val HANDOFF_SLACK_MS = 60_000L
    }
}

/**
 * Whether [a] and [b] compete for the same line: they share a playlist id,
 * or either playlist id is blank.
 */
fun mayShareLine(a: ScheduledRecording, b: ScheduledRecording) =
    a.playlistId.isBlank() || b.playlistId.isBlank() ||
        a.playlistId == b.playlistId
