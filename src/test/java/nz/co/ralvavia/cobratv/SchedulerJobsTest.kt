/*
 * Drives the cobratv/scheduler channel end to end against a local Loopback server and the
 * Robolectric shadows of the alarm, Wi-Fi and notification services. Each test makes calls through
 * Dart, then polls with waitFor or advances with pass until the recording file, the printed log
 * and notification lines, or the scheduled alarms show the expected state. Recordings are judged
 * by file size, so a stopped one is recognised by its file no longer growing. The tests cover
 * one-off and immediate recordings, cancelling, locking, exact alarms, HLS variants, argument
 * errors and recurring rules.
 */
package nz.co.ralvavia.cobratv

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import nz.co.ralvavia.cobratv.scheduling.RecordingService
import nz.co.ralvavia.cobratv.start.Dart
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The cobratv/scheduler jobs, through MainActivity, the alarm, the receiver and RecordingService. */
@RunWith(RobolectricTestRunner::class)
class SchedulerJobsTest {
    /**
     * Printed lines go into a synchronized list because the print callback and the polling test
     * code may run on different threads.
     */
    private val printed = java.util.Collections.synchronizedList(ArrayList<String>())
    private val dart = Dart { printed += it; println(it) }
    private val server = Loopback().apply {
        // The live route is paced, so a recording of it keeps receiving bytes while it runs;
        // assertStopsGrowing depends on that.
        paceMs = 150
        paced["/live.ts"] = TestMedia.ts(30)
    }

    @After
    fun close() = server.close()

    private fun scheduler(method: String, args: Map<String, Any?>? = null) = dart.call("cobratv/scheduler", method, args)

    @Suppress("UNCHECKED_CAST")
    private fun map(r: Dart.Reply) = r.value as Map<String, Any?>

    private fun now() = System.currentTimeMillis()

    private val alarmManager get() = dart.activity.getSystemService(AlarmManager::class.java)!!

    /** A stopped recording's file grows no more once the last bytes in flight have landed. */
    private fun assertStopsGrowing(file: File) {
        // The first second lets in-flight bytes land; the size is then sampled and must be
        // unchanged 1.5 s later.
        dart.pass(1_000)
        val size = file.length()
        dart.pass(1_500)
        assertEquals(size, file.length())
    }

    /**
     * Cancels every scheduled alarm, so a later count shows only the alarms armed after this
     * point.
     */
    private fun clearAlarms() = shadowOf(alarmManager).scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation!!) }

    @Test
    fun scheduledRecordingRunsInItsWindow() {
        // Example: start is now + 1.5 s and the window lasts 3 s, so recording should end near now
        // + 4.5 s; the wait below runs until past now + 5 s with an empty list.
        val start = now() + 1_500
        val row = map(scheduler("schedule", mapOf("id" to 5, "title" to "News", "url" to server.url("/live.ts"), "startAtMs" to start, "durationMs" to 3_000)))
        assertEquals(listOf(5), (scheduler("list").value as List<*>).map { (it as Map<*, *>)["id"] })
        assertTrue(dart.waitFor(4_000) { scheduler("runningRecordNow").value != null })
        val file = File(map(scheduler("runningRecordNow"))["path"] as String)
        dart.waitFor(6_000) { now() > start + 3_500 && scheduler("list").value == emptyList<Any>() }
        assertEquals(emptyList<Any>(), scheduler("list").value)
        assertTrue(file.length() > 0)
        // recordingPoster must read a positive runtime from the finished file, so the file is
        // readable as media and not only non-empty.
        assertTrue((map(dart.call("cobratv/media", "recordingPoster", mapOf("path" to file.path)))["durationMs"] as Long) > 0)
        assertEquals(5, row["id"])
    }

    @Test
    fun cancelStopsARunningRecording() {
        // A 60 s window starting 300 ms ahead cannot end by itself within the test, so only the
        // cancel can stop it.
        scheduler("schedule", mapOf("id" to 6, "url" to server.url("/live.ts"), "startAtMs" to now() + 300, "durationMs" to 60_000))
        assertTrue(dart.waitFor(4_000) { (scheduler("runningRecordNow").value as? Map<*, *>)?.let { File(it["path"] as String).length() > 0 } == true })
        val file = File(map(scheduler("runningRecordNow"))["path"] as String)
        // cancel answers true for a row whose recording is running, and that recording must stop
        // as well.
        assertEquals(true, scheduler("cancel", mapOf("id" to 6)).value)
        assertStopsGrowing(file)
        assertNull(scheduler("runningRecordNow").value)
    }

    @Test
    fun recordNowAndStopNow() {
        val rec = map(scheduler("recordNow", mapOf("url" to server.url("/live.ts"), "title" to "Now", "durationMs" to 60_000)))
        val file = File(rec["path"] as String)
        assertTrue(dart.waitFor(4_000) { file.length() > 0 })
        // While it runs, the recording is listed by runningRecordNows, target answers a path and
        // internalFreeBytes answers a positive Long.
        assertEquals(listOf(file.path), (scheduler("runningRecordNows").value as List<*>).map { (it as Map<*, *>)["path"] })
        assertTrue(map(scheduler("target"))["path"] is String)
        assertTrue((scheduler("internalFreeBytes").value as Long) > 0)
        assertEquals(true, scheduler("stopNow", mapOf("id" to rec["id"])).value)
        assertStopsGrowing(file)
        assertEquals(emptyList<Any>(), scheduler("runningRecordNows").value)
    }

    @Test
    fun twoRecordingsAtOnceLeaveNoLockHeld() {
        val recs = listOf("p1", "p2").map {
            map(scheduler("recordNow", mapOf("url" to server.url("/live.ts"), "title" to it, "playlistId" to it, "durationMs" to 60_000)))
        }
        assertTrue(dart.waitFor(4_000) { recs.all { File(it["path"] as String).length() > 0 } })
        recs.forEach { scheduler("stopNow", mapOf("id" to it["id"])) }
        val wifi = shadowOf(dart.activity.applicationContext.getSystemService(WifiManager::class.java))
        // Once both are stopped, every Wi-Fi lock the recordings took must be released within 3 s.
        assertTrue(dart.waitFor(3_000) { wifi.activeLockCount == 0 })
    }

    @Test
    fun aRecordingShowsItsNoticeAndItsStopButtonEndsIt() {
        val rec = map(scheduler("recordNow", mapOf("url" to server.url("/live.ts"), "title" to "News", "durationMs" to 60_000)))
        val file = File(rec["path"] as String)
        // Matches the printed line for notification 4711 with its title, remaining time and a Stop
        // action; tapping Stop must turn the text to Saved.
        val recording = Regex("android: notification 4711 \"News\" \"Recording · .* left\" \\[Stop]")
        assertTrue(dart.waitFor(4_000) { file.length() > 0 && printed.any { recording.matches(it) } })
        dart.tap("Stop")
        assertTrue(dart.waitFor(3_000) { printed.any { it.startsWith("android: notification 4711 \"News\" \"Saved · ") } })
        assertStopsGrowing(file)
        assertEquals(emptyList<Any>(), scheduler("runningRecordNows").value)
    }

    @Test
    fun hlsWithVariantsAesAndByteRangesIsRecorded() {
        // Key bytes 0..15 and IV bytes 15..0; the IV is also written into the playlist as hex.
        val key = ByteArray(16) { it.toByte() }
        val iv = ByteArray(16) { (15 - it).toByte() }
        val first = TestMedia.ts(1)
        val rest = TestMedia.ts(2)
        val enc = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }.doFinal(first)
        // Splits rest on a 188-byte packet boundary: if rest were 10 packets (1,880 bytes), half
        // would be 5 packets, 940 bytes.
        val half = rest.size / 188 / 2 * 188
        // Only low.m3u8 has a route, so the recorded bytes can only come from that variant.
        server.routes["/master.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=9000000\nhigh.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n".toByteArray() to "application/vnd.apple.mpegurl"
        // The first segment is AES-128 with an explicit IV. The key is then turned off and all.ts
        // is fetched as two byte ranges, the second without an offset so it follows on from the
        // first. ENDLIST marks the playlist as complete.
        server.routes["/low.m3u8"] = (
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x" + iv.joinToString("") { "%02x".format(it) } + "\n#EXTINF:1,\nseg0.ts\n" +
                "#EXT-X-KEY:METHOD=NONE\n#EXT-X-BYTERANGE:$half@0\n#EXTINF:1,\nall.ts\n#EXT-X-BYTERANGE:${rest.size - half}\n#EXTINF:1,\nall.ts\n#EXT-X-ENDLIST\n"
            ).toByteArray() to "application/vnd.apple.mpegurl"
        server.routes["/key.bin"] = key to "application/octet-stream"
        server.routes["/seg0.ts"] = enc to "video/mp2t"
        server.routes["/all.ts"] = rest to "video/mp2t"
        val rec = map(scheduler("recordNow", mapOf("url" to server.url("/master.m3u8"), "durationMs" to 60_000)))
        val file = File(rec["path"] as String)
        assertTrue(dart.waitFor(5_000) { file.length() >= first.size + rest.size })
        scheduler("stopNow", mapOf("id" to rec["id"]))
        // The file must equal the plaintext of the first segment followed by all of rest, so
        // decryption and range order are both checked.
        assertArrayEquals(first + rest, file.readBytes())
    }

    @Test
    fun aSourceSendingTheSameBytesIsStoppedAsNotBroadcasting() {
        // Every fetch of still.ts returns the same bytes, so the source never offers new data.
        server.routes["/still.ts"] = TestMedia.ts(1) to "video/mp2t"
        val rec = map(scheduler("recordNow", mapOf("url" to server.url("/still.ts"), "durationMs" to 60_000)))
        val file = File(rec["path"] as String)
        assertTrue(dart.waitFor(4_000) { file.length() > 0 })
        // Within 12 s the recording must be stopped and its file deleted.
        assertTrue(dart.waitFor(12_000) { !file.exists() })
    }

    @Test
    fun lockStopsRecordingAndUnlockRearms() {
        val rec = map(scheduler("recordNow", mapOf("url" to server.url("/live.ts"), "durationMs" to 60_000)))
        val file = File(rec["path"] as String)
        assertTrue(dart.waitFor(4_000) { file.length() > 0 })
        assertEquals(true, scheduler("setPlaylistLocked", mapOf("locked" to true)).value)
        assertStopsGrowing(file)

        // A recordNow while locked writes no file and instead posts the not-recorded notice under
        // its title.
        val locked = map(scheduler("recordNow", mapOf("url" to server.url("/live.ts"), "title" to "Locked", "durationMs" to 60_000)))
        dart.pass(1_500)
        assertFalse(File(locked["path"] as String).exists())
        assertTrue(printed.contains("android: notification 4711 \"Locked\" \"Not recorded — your CobraTV access has ended\" [Stop]"))

        // A row scheduled 10 minutes ahead while locked; with the alarms cleared, unlocking must
        // arm exactly one alarm for it.
        scheduler("schedule", mapOf("id" to 9, "url" to server.url("/live.ts"), "startAtMs" to now() + 600_000, "durationMs" to 60_000))
        val alarms = shadowOf(dart.activity.getSystemService(AlarmManager::class.java))
        clearAlarms()
        assertEquals(true, scheduler("setPlaylistLocked", mapOf("locked" to false)).value)
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun exactAlarmsAndTheMissedNotice() {
        // Exact alarms start out not allowed, so requestExactAlarm answers true and opens the
        // system settings page.
        assertEquals(false, scheduler("canBeExact").value)
        assertEquals(true, scheduler("requestExactAlarm").value)
        dart.pass(20)
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, dart.startedActivities.last().action)
        // Allowed on that page: Android says so, and the app re-arms.
        dart.grant(listOf(Manifest.permission.SCHEDULE_EXACT_ALARM), true)
        assertTrue(dart.waitFor(500) { printed.contains("log CobraSchedule: exact-alarm permission changed — re-arming") })
        assertEquals(true, scheduler("canBeExact").value)
        // Once exact alarms are allowed, requestExactAlarm answers false because there is nothing
        // left to ask.
        assertEquals(false, scheduler("requestExactAlarm").value)

        // Every service created from now on throws on startForeground, so the recording due in 300
        // ms cannot start and must be reported as missed.
        dart.onServiceCreated = { shadowOf(it).setThrowInStartForeground(IllegalStateException("not allowed from the background")) }
        scheduler("schedule", mapOf("id" to 11, "title" to "Late", "url" to server.url("/live.ts"), "startAtMs" to now() + 300, "durationMs" to 60_000))
        assertTrue(dart.waitFor(200) { printed.any { it.startsWith("log CobraSchedule: armed #11 'Late'") && it.endsWith("exact=true") } })
        val nm = dart.activity.getSystemService(NotificationManager::class.java)
        assertTrue(dart.waitFor(3_000) {
            shadowOf(nm).allNotifications.any { it.extras.getString("android.title") == "Recording missed — Late" }
        })
    }

    @Test
    fun badArguments() {
        // Each call lacks an argument it needs (for ruleSave, the rule has only ruleId) and must
        // answer an error starting with bad_args.
        assertTrue(scheduler("schedule", mapOf("url" to "x")).error!!.startsWith("bad_args"))
        assertTrue(scheduler("cancel").error!!.startsWith("bad_args"))
        assertTrue(scheduler("recordNow").error!!.startsWith("bad_args"))
        assertTrue(scheduler("ruleSave", mapOf("rule" to mapOf("ruleId" to "r"))).error!!.startsWith("bad_args"))
        assertTrue(scheduler("ruleSkipNext").error!!.startsWith("bad_args"))
        assertTrue(scheduler("ruleSetEnabled", mapOf("ruleId" to "r")).error!!.startsWith("bad_args"))
        assertTrue(scheduler("ruleUpdateUrl", mapOf("ruleId" to "r")).error!!.startsWith("bad_args"))
        assertTrue(scheduler("ruleDelete").error!!.startsWith("bad_args"))
    }

    @Test
    fun rulesThroughTheChannel() {
        // Daily at 20:00 for 30 minutes: 20 × 60 = 1,200 minutes after midnight, 1,800,000 ms, and
        // 0x7F sets all seven day bits.
        val rule = mapOf("ruleId" to "r1", "name" to "Show", "url" to server.url("/live.ts"), "startMinute" to 20 * 60, "durationMs" to 1_800_000, "daysMask" to 0x7F)
        val saved = map(scheduler("ruleSave", mapOf("rule" to rule)))
        val next = saved["nextStartMs"] as Long
        assertTrue(next > now())
        assertEquals(listOf("r1"), (scheduler("ruleList").value as List<*>).map { (it as Map<*, *>)["ruleId"] })
        assertEquals(true, scheduler("ruleUpdateUrl", mapOf("ruleId" to "r1", "url" to "http://127.0.0.1:1/new.ts")).value)
        // Changing a rule's URL also changes the pending row it planned, which is the single row
        // in list.
        assertEquals("http://127.0.0.1:1/new.ts", (scheduler("list").value as List<*>).map { (it as Map<*, *>)["url"] }.single())
        val skipped = scheduler("ruleSkipNext", mapOf("ruleId" to "r1")).value as Long
        // Skipping moves the episode to the next day: 24 h, with an hour either way allowed for a
        // clock change in between.
        assertTrue(skipped - next in 23 * 3_600_000L..25 * 3_600_000L)
        assertEquals(true, scheduler("ruleSetEnabled", mapOf("ruleId" to "r1", "enabled" to false)).value)
        // Disabling removes the rule's pending row; enabling plans one again.
        assertEquals(emptyList<Any>(), scheduler("list").value)
        assertEquals(true, scheduler("ruleSetEnabled", mapOf("ruleId" to "r1", "enabled" to true)).value)
        assertEquals(1, (scheduler("list").value as List<*>).size)
        assertEquals(true, scheduler("ruleDelete", mapOf("ruleId" to "r1")).value)
        assertEquals(emptyList<Any>(), scheduler("ruleList").value)
        assertEquals(emptyList<Any>(), scheduler("list").value)
    }

    @Test
    fun ruleDeleteLeavesOrStopsARunningEpisode() {
        // A rule whose episode is due now starts at once.
        val minute = java.util.Calendar.getInstance().let { it.get(java.util.Calendar.HOUR_OF_DAY) * 60 + it.get(java.util.Calendar.MINUTE) }
        // Five-minute episodes every day, so the one begun this minute is still running when the
        // deletes below are made.
        val rule = mapOf("ruleId" to "r2", "url" to server.url("/live.ts"), "startMinute" to minute, "durationMs" to 300_000, "daysMask" to 0x7F)
        scheduler("ruleSave", mapOf("rule" to rule))
        assertTrue(dart.waitFor(4_000) { (scheduler("runningRecordNow").value as? Map<*, *>)?.get("ruleId") == "r2" })
        scheduler("ruleDelete", mapOf("ruleId" to "r2", "stopRunning" to false))
        // stopRunning false removes the rule but leaves its running episode recording.
        assertNotEquals(null, scheduler("runningRecordNow").value)
        scheduler("ruleSave", mapOf("rule" to rule))
        // After the rule is saved again, stopRunning true must stop the running episode too.
        scheduler("ruleDelete", mapOf("ruleId" to "r2", "stopRunning" to true))
        assertNull(scheduler("runningRecordNow").value)
    }

    @Test
    fun clockChangesReplanRuleEpisodes() {
        val rule = mapOf("ruleId" to "r3", "url" to server.url("/live.ts"), "startMinute" to 600, "durationMs" to 600_000, "daysMask" to 0x7F)
        scheduler("ruleSave", mapOf("rule" to rule))
        val alarms = shadowOf(dart.activity.getSystemService(AlarmManager::class.java))
        // Each clock, timezone, package-replaced or exact-alarm permission broadcast must re-plan
        // the rule and arm exactly one alarm within 50 ms. The action is the assertion message, so
        // a failure names the broadcast.
        for (action in listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED")) {
            clearAlarms()
            dart.broadcast(action)
            dart.pass(50)
            assertEquals(action, 1, alarms.scheduledAlarms.size)
        }
        // Re-planning four times still leaves one pending row, not one per broadcast.
        assertEquals(1, (scheduler("list").value as List<*>).size)
    }
}
