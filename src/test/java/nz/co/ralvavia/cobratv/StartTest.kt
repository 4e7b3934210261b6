/*
 * Checks that MainActivity answers on each of its method channels. It also checks that Dart.play
 * can run a JSON-lines steps file that relaunches the activity between calls.
 */
package nz.co.ralvavia.cobratv

import java.io.File
import nz.co.ralvavia.cobratv.start.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityAnswersOnEachChannel() {
        val dart = Dart()
        // A fresh activity with nothing granted or stored: one call per channel, each with its
        // expected default answer, error or not-implemented result.
        assertEquals(false, dart.call("cobratv/device", "isTv").value)
        assertEquals(false, dart.call("cobratv/media", "hasPermission").value)
        assertEquals(emptyList<Any>(), dart.call("cobratv/scheduler", "list").value)
        assertEquals("bad_args: url required", dart.call("cobratv/transcode", "start", emptyMap<String, Any>()).error)
        assertTrue(dart.call("cobratv/installer", "freeBytes").value is Long)
        assertTrue(dart.call("cobratv/ytplayer", "anything").notImplemented)
        // release with an unknown token answers false.
        assertEquals(false, dart.call("cobratv/exoplayer/handoff", "release", mapOf("token" to "none")).value)
        assertTrue((dart.call("cobratv/exoplayer/telemetry", "summary").value as Map<*, *>).containsKey("line"))
    }

    @Test
    fun aStepsFileIsPlayedAcrossARelaunch() {
        val printed = ArrayList<String>()
        val dart = Dart { printed += it }
        val kept = File(dart.activity.filesDir, "kept.txt").apply { writeText("x") }
        // ${'$'} writes a literal $, so the file holds $now and $files tokens; the deleted
        // kept.txt shows that $files stands for filesDir.
        val steps = File.createTempFile("steps", ".jsonl").apply {
            writeText(
                """
                # a recording, then the app reopened: the row and the files are kept, the alarm armed again
                {"call": "cobratv/scheduler", "method": "schedule", "args": {"id": 3, "url": "http://127.0.0.1:1/a.ts", "startAtMs": ${'$'}now+600000, "durationMs": 60000}}
                {"relaunch": true}
                {"call": "cobratv/scheduler", "method": "list"}
                {"call": "cobratv/media", "method": "deleteFile", "args": {"path": "${'$'}files/kept.txt"}}
                {"wait": 50}
                """.trimIndent(),
            )
        }
        dart.play(steps)
        assertTrue(printed.contains("android: MainActivity relaunched"))
        // The row is armed once when scheduled and once more after the relaunch.
        assertEquals(2, printed.count { it.startsWith("log CobraSchedule: armed #3 ") })
        // The row with id 3 is still listed after the relaunch.
        assertTrue(printed.any { it.startsWith("reply cobratv/scheduler list -> [{\"id\":3,") })
        assertTrue(printed.contains("reply cobratv/media deleteFile -> true"))
        assertFalse(kept.exists())
    }
}
