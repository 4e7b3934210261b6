package nz.co.ralvavia.cobratv

import nz.co.ralvavia.cobratv.start.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityAnswersOnEachChannel() {
        val dart = Dart()
        assertEquals(false, dart.call("cobratv/device", "isTv").value)
        assertEquals(false, dart.call("cobratv/media", "hasPermission").value)
        assertEquals(emptyList<Any>(), dart.call("cobratv/scheduler", "list").value)
        assertEquals("bad_args: url required", dart.call("cobratv/transcode", "start", emptyMap<String, Any>()).error)
        assertTrue(dart.call("cobratv/installer", "freeBytes").value is Long)
        assertTrue(dart.call("cobratv/ytplayer", "anything").notImplemented)
        assertEquals(false, dart.call("cobratv/exoplayer/handoff", "release", mapOf("token" to "none")).value)
        assertTrue((dart.call("cobratv/exoplayer/telemetry", "summary").value as Map<*, *>).containsKey("line"))
    }
}
