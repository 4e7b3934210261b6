/*
 * Tests the scheduling rules directly, without the channel. It covers how nextOccurrence and
 * wallClockToMs map a rule's local start minute to instants across Berlin's daylight-saving
 * changes, how RecurringRules picks floors and finished episodes, and how ScheduleStore.prune
 * drops elapsed rows. It also covers how RecordingLines orders starts that touch and how
 * HlsRecorder walks playlists. The helpers use fixed defaults, so each test changes only the field
 * it is about.
 */
package nz.co.ralvavia.cobratv

import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import nz.co.ralvavia.cobratv.scheduling.HlsRecorder
import nz.co.ralvavia.cobratv.scheduling.RecordingLines
import nz.co.ralvavia.cobratv.scheduling.RecordingRule
import nz.co.ralvavia.cobratv.scheduling.RecurringRules
import nz.co.ralvavia.cobratv.scheduling.ScheduleStore
import nz.co.ralvavia.cobratv.scheduling.ScheduledRecording
import nz.co.ralvavia.cobratv.scheduling.nextOccurrence
import nz.co.ralvavia.cobratv.scheduling.wallClockToMs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the scheduler jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class SchedulingRulesTest {
    private val berlin = TimeZone.getTimeZone("Europe/Berlin")
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Defaults: daily at 20:00, one hour long, enabled, no padding and no previous start; fromMap
     * must accept the map.
     */
    private fun rule(startMinute: Int = 20 * 60, days: Int = 0x7F, last: Long = 0L, enabled: Boolean = true, padBefore: Int = 0) =
        RecordingRule.fromMap(
            mapOf("ruleId" to "r", "url" to "http://h/x.ts", "startMinute" to startMinute, "durationMs" to 3_600_000L,
                "daysMask" to days, "lastStartMs" to last, "enabled" to enabled, "padBefore" to padBefore),
        )!!

    /**
     * clear() zeroes seconds and milliseconds first; the month is given 1-based and shifted to
     * Calendar's 0-based month.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int, min: Int, tz: TimeZone = berlin) =
        GregorianCalendar(tz).apply { clear(); set(y, m - 1, d, h, min) }.timeInMillis

    /**
     * Rows tied to a rule carry their start as episodeStartMs; one-off rows carry 0.
     */
    private fun row(id: Int, start: Long, dur: Long = 3_600_000L, ruleId: String = "", playlist: String = "") =
        ScheduledRecording(id, "t$id", "http://h/$id", start, dur, playlistId = playlist, ruleId = ruleId, episodeStartMs = if (ruleId.isEmpty()) 0 else start)

    @Test
    fun episodesKeepTheirLocalWallTimeAcrossDst() {
        // Berlin moves to summer time on 2026-03-29.
        val before = nextOccurrence(rule(), at(2026, 3, 28, 12, 0), berlin)!!
        val after = nextOccurrence(rule(), at(2026, 3, 29, 12, 0), berlin)!!
        assertEquals(at(2026, 3, 28, 20, 0), before.startMs)
        assertEquals(at(2026, 3, 29, 20, 0), after.startMs)
        // The two local 20:00 starts are 23 h apart, not 24, because the local clock skipped an
        // hour between them.
        assertEquals(23 * 3_600_000L, after.startMs - before.startMs)
    }

    @Test
    fun wallClockInAGapOrAnOverlap() {
        // Builds the wall-clock reading in UTC fields, the form wallClockToMs takes and maps into
        // the given zone.
        val utc = { h: Int, m: Int, d: Int, mo: Int -> GregorianCalendar(TimeZone.getTimeZone("UTC")).apply { clear(); set(2026, mo - 1, d, h, m) }.timeInMillis }
        // 02:30 does not exist on 2026-03-29 in Berlin: the first instant after the jump (03:00 CEST).
        assertEquals(at(2026, 3, 29, 3, 0), wallClockToMs(utc(2, 30, 29, 3), berlin))
        // 02:30 happens twice on 2026-10-25: the earlier one (CEST, UTC+2) wins.
        assertEquals(utc(0, 30, 25, 10), wallClockToMs(utc(2, 30, 25, 10), berlin))
    }

    @Test
    fun nextOccurrenceFloorsDaysAndLateness() {
        val now = at(2026, 6, 1, 12, 0) // a Monday
        // Floor on today's episode: the next is tomorrow.
        assertEquals(at(2026, 6, 2, 20, 0), nextOccurrence(rule(last = at(2026, 6, 1, 20, 0)), now, berlin)!!.startMs)
        // Only Wednesdays (bit 2).
        assertEquals(at(2026, 6, 3, 20, 0), nextOccurrence(rule(days = 0b100), now, berlin)!!.startMs)
        // Begun at most five minutes ago still counts; six minutes is too late.
        assertEquals(at(2026, 6, 1, 20, 0), nextOccurrence(rule(), at(2026, 6, 1, 20, 4), berlin)!!.startMs)
        assertEquals(at(2026, 6, 2, 20, 0), nextOccurrence(rule(), at(2026, 6, 1, 20, 6), berlin)!!.startMs)
        // A disabled rule has no next occurrence.
        assertNull(nextOccurrence(rule(enabled = false), now, berlin))
        // Padding opens the window before the start.
        val padded = nextOccurrence(rule(padBefore = 5), now, berlin)!!
        // Five minutes of padding is 5 × 60,000 = 300,000 ms before the start.
        assertEquals(padded.startMs - 300_000, padded.paddedStartMs)
    }

    @Test
    fun floorsTakeTheLatestStartedEpisode() {
        val r = rule(last = 1_000L)
        val started = row(1, 5_000, ruleId = "r")
        val pending = row(2, 90_000, ruleId = "r")
        // The row at 5,000 has started by 10,000 and beats the rule's lastStartMs of 1,000; the
        // row at 90,000 has not started, so on its own it leaves the floor at 1,000.
        assertEquals(5_000L, RecurringRules.floorFor(r, listOf(started, pending), 10_000))
        assertEquals(1_000L, RecurringRules.floorFor(r, listOf(pending), 10_000))
    }

    @Test
    fun markMissedAdvancesOnlyRecentEndedEpisodes() {
        val now = 10 * 86_400_000L
        val rules = listOf(rule(last = 0L))
        val ended = row(1, now - 7_200_000, ruleId = "r")
        val old = row(2, now - 3 * 86_400_000L, ruleId = "r")
        val open = row(3, now - 60_000, ruleId = "r")
        // At day 10, the row two hours old with a one-hour length has ended and counts. The
        // three-day-old row is too old and the one started a minute ago is still open, so only the
        // first row advances the rule.
        assertEquals(listOf(now - 7_200_000), RecurringRules.doneWith(rules, listOf(ended, old, open), now).map { it.lastStartMs })
        assertTrue(RecurringRules.doneWith(rules, listOf(old, open), now).isEmpty())
    }

    @Test
    fun pruneDropsElapsedRowsAndMarksTheirRule() {
        val now = System.currentTimeMillis()
        ScheduleStore.putRule(context, rule(startMinute = 0, days = 0x7F))
        ScheduleStore.put(context, row(1, now - 7_200_000, ruleId = "r"))
        ScheduleStore.put(context, row(2, now - 600_000))
        ScheduleStore.prune(context, now)
        // The rule row from two hours ago has ended and is dropped; the one-off row from ten
        // minutes ago is still inside its hour and stays. Rule rows are filtered out so only
        // one-off rows are compared.
        assertEquals(listOf(2), ScheduleStore.all(context).filter { it.ruleId.isEmpty() }.map { it.id })
        // Dropping the elapsed episode records its start on the rule.
        assertEquals(now - 7_200_000, ScheduleStore.getRule(context, "r")!!.lastStartMs)
    }

    @Test
    fun linesQueueHandOffOrRefuse() {
        val lines = RecordingLines()
        val a = row(1, 0, dur = 100_000)
        // a starts at once; the same row again is refused as already recording.
        assertEquals(RecordingLines.Start.Begin, lines.onStart(a, 0))
        assertEquals(RecordingLines.Start.AlreadyRecording, lines.onStart(a, 0))
        // Ends within a minute of b's start: b waits behind a.
        val b = row(2, 40_000)
        // a ends at 100,000 and b starts at 40,000, exactly 60,000 apart, so b is queued behind
        // row 1.
        assertEquals(RecordingLines.Start.Queued(1, false), lines.onStart(b, 10_000))
        // Starts more than a minute before a ends: an overlap.
        assertEquals(RecordingLines.Start.Overlap(1), lines.onStart(row(3, 39_999), 10_000))
        // When row 1 finishes, the queued row is looked up by id and handed back to be started.
        assertEquals(listOf(b), lines.finished(1) { if (it == 2) b else null })
        assertEquals(null, lines.stopId())
    }

    @Test
    fun hlsPlaylistCases() {
        Loopback().use { server ->
            val seg = TestMedia.ts(1)
            // A playlist with EXT-X-MAP uses an initialization segment, which the recorder answers
            // as UNSUPPORTED.
            server.routes["/f.m3u8"] = "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2,\na.m4s\n".toByteArray() to "x"
            // Sequences 7, 8 and 9: bad.ts has no route, so segment 8 fails.
            server.routes["/live.m3u8"] = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:2,\ns.ts\n#EXTINF:2,\nbad.ts\n#EXTINF:2,\ns.ts\n".toByteArray() to "x"
            server.routes["/s.ts"] = seg to "video/mp2t"
            val out = File.createTempFile("hls", ".ts")
            val far = System.currentTimeMillis() + 60_000
            val mp4 = HlsRecorder.record(server.url("/f.m3u8"), out, false, far, Long.MAX_VALUE, "ua", -1, { false }) { true }
            assertEquals(HlsRecorder.End.UNSUPPORTED, mp4.end)
            // A failed segment is skipped; a resumed walk starts after the last sequence; the byte ceiling ends it.
            val live = HlsRecorder.record(server.url("/live.m3u8"), out, false, far, seg.size + 1L, "ua", 6, { false }) { true }
            assertEquals(HlsRecorder.End.CEILING, live.end)
            assertEquals(9L, live.lastSeq)
            assertEquals(2L * seg.size, out.length())
            // A query string after .m3u8 still counts as HLS.
            assertTrue(HlsRecorder.isHls("http://h/live.m3u8?token=x"))
        }
    }
}
