/*
 * Creates player views through the Dart helper as Flutter would and drives them over each view's
 * own channel. The streams come from a loopback server that paces live data at 100 ms. The tests
 * cover opening, errors, recording with its replayed past, parking and adoption, the VOD cache,
 * telemetry, audio-track fallback and the network lab. Events are read back from what the helper
 * heard, and after each test every view is disposed and the server is closed.
 */
package nz.co.ralvavia.cobratv

import android.media.MediaCodec
import java.io.File
import nz.co.ralvavia.cobratv.exoplayer.CobraHandles
import nz.co.ralvavia.cobratv.exoplayer.CobraVodCache
import nz.co.ralvavia.cobratv.start.Dart
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec

/** The embedded player view, created as Flutter does and driven over its channel. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewTest {
    private val dart = Dart()
    private val stream = TestMedia.ts(30)
    /**
     * Live data is paced by the server, so a player only has as much stream as time has allowed.
     */
    private val server = Loopback().apply { paceMs = 100; paced["/live/u/p/1.ts"] = stream }

    @After
    fun close() {
        dart.views.keys.toList().forEach { dart.dispose(it) }
        server.close()
    }

    /**
     * Callers get each event's arguments as a map, with non-map arguments turned into an empty
     * map. The lock is needed because events arrive from player threads.
     */
    private fun events(id: Int, method: String) =
        synchronized(dart.heard) { dart.heard.filter { it.first == "cobratv/exoplayer/$id" && it.second.method == method }.map { it.second.arguments as? Map<*, *> ?: emptyMap<Any, Any>() } }

    /**
     * Every view is live by default; because mapOf keeps the last value for a repeated key, a
     * "live" pair in params overrides it.
     */
    private fun view(id: Int, vararg params: Pair<String, Any?>) = dart.view("cobratv/exoplayer", id, mapOf("live" to true, *params))

    private fun open(id: Int, url: String) = dart.call("cobratv/exoplayer/$id", "open", mapOf("url" to url))

    private fun playing(id: Int) = dart.waitFor(10_000) { events(id, "state").any { it["state"] == "ready" } }

    @Test
    fun liveViewOpensAndA404IsAnErrorEvent() {
        view(1)
        assertEquals(true, open(1, server.url("/live/u/p/1.ts")).value)
        assertTrue(playing(1))
        view(2)
        open(2, server.url("/live/user/secret/404.ts"))
        assertTrue(dart.waitFor(10_000) { events(2, "error").isNotEmpty() })
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", events(2, "error").first()["code"])
        val diag = dart.call("cobratv/device", "netDiag").value as Map<*, *>
        val last = diag["last_error"] as String
        assertTrue(last.startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS"))
        // The diagnostic begins with the error code and leaves out the URL's path segment
        // "secret".
        assertTrue(!last.contains("secret"))
        assertEquals("live", diag["last_error_kind"])
    }

    @Test
    fun recordingStartsWithTheReplayedPast() {
        view(1)
        open(1, server.url("/live/u/p/1.ts"))
        assertTrue(playing(1))
        // Lets 1.5 s of stream build up, so recordStart has something to replay.
        dart.pass(1_500)
        val file = File(dart.activity.filesDir, "clip.ts")
        assertEquals(file.path, dart.call("cobratv/exoplayer/1", "recordStart", mapOf("path" to file.path)).value)
        val head = file.length()
        assertTrue(head > 0)
        dart.pass(1_500)
        val bytes = dart.call("cobratv/exoplayer/1", "recordStop").value as Long
        assertTrue(bytes > head)
        assertEquals(bytes, file.length())
        // The file is an exact prefix of the served stream, so the replayed past begins at the
        // stream's first byte and the live bytes follow it with no gap.
        assertArrayEquals(stream.copyOf(bytes.toInt()), file.readBytes())
    }

    @Test
    fun hlsRecordingHoldsTheSegmentsAndNotThePlaylist() {
        val segment = TestMedia.ts(2)
        // A finished playlist of six 2-second entries, all pointing at the same segment.
        server.routes["/live.m3u8"] = (
            "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n" +
                (0 until 6).joinToString("") { "#EXTINF:2,\ns.ts\n" } + "#EXT-X-ENDLIST\n"
            ).toByteArray() to "application/vnd.apple.mpegurl"
        server.routes["/s.ts"] = segment to "video/mp2t"
        view(1)
        open(1, server.url("/live.m3u8"))
        assertTrue(playing(1))
        val file = File(dart.activity.filesDir, "hls.ts")
        dart.call("cobratv/exoplayer/1", "recordStart", mapOf("path" to file.path))
        val bytes = dart.call("cobratv/exoplayer/1", "recordStop").value as Long
        assertTrue(bytes >= segment.size)
        // The recording begins with the segment's bytes, with no playlist text in front of them.
        assertArrayEquals(segment, file.readBytes().copyOf(segment.size))
    }

    @Test
    fun parkedPlayerIsAdoptedWithoutAReconnect() {
        view(1)
        open(1, server.url("/live/u/p/1.ts"))
        assertTrue(dart.waitFor(10_000) { events(1, "firstFrame").isNotEmpty() })
        assertEquals(mapOf("width" to 320, "height" to 240), events(1, "videoSize").first())
        // park returns a token, and a new view passes it as adopt to take the player over.
        val token = dart.call("cobratv/exoplayer/1", "park").value as String
        dart.dispose(1)
        val asked = server.requests.size
        view(2, "adopt" to token)
        // The adopted player goes on with the same stream: its recording grows past the replayed past.
        val file = File(dart.activity.filesDir, "adopted.ts")
        dart.call("cobratv/exoplayer/2", "recordStart", mapOf("path" to file.path))
        val head = file.length()
        dart.pass(1_000)
        assertTrue((dart.call("cobratv/exoplayer/2", "recordStop").value as Long) > head)
        // An unchanged request count shows that the adopted player never connected again.
        assertEquals(asked, server.requests.size)
        assertTrue(dart.call("cobratv/exoplayer/2", "pause").value == true)
        // The handoff channel drops a parked player; an unknown token builds a fresh one.
        val again = dart.call("cobratv/exoplayer/2", "park").value as String
        assertEquals(true, dart.call("cobratv/exoplayer/handoff", "release", mapOf("token" to again)).value)
        // A token can be released once; releasing it a second time answers false.
        assertEquals(false, dart.call("cobratv/exoplayer/handoff", "release", mapOf("token" to again)).value)
        view(3, "adopt" to "handoff-unknown")
        open(3, server.url("/live/u/p/1.ts"))
        assertTrue(playing(3))
        // An unknown token gets a new player, which has to be opened and does make a new request.
        assertNotEquals(asked, server.requests.size)
    }

    @Test
    fun vodPlaysThroughTheCacheAndItsRunAhead() {
        server.routes["/movie/u/p/9.ts"] = TestMedia.ts(20) to "video/mp2t"
        // A non-live VOD view with a 16 MB buffer setting.
        view(1, "live" to false, "vod" to true, "bufferMb" to 16)
        open(1, server.url("/movie/u/p/9.ts"))
        assertTrue(playing(1))
        assertTrue(dart.waitFor(5_000) { CobraVodCache.cachedBytes > 0 })
        // The end of a run that a new URL replaced leaves the new run going.
        server.paced["/movie/u/p/10.ts"] = stream
        open(1, server.url("/live/u/p/1.ts"))
        // Opening a live URL and then another movie in quick succession must leave a run going for
        // the last one.
        open(1, server.url("/movie/u/p/10.ts"))
        dart.pass(500)
        assertTrue(CobraVodCache.isRunning())
        // Below half the media rate with no known duration, the reserve is the longest.
        assertTrue(CobraVodCache.reserveBytesFor(dart.activity, 8_000_000, 0, 2_000_000) > 0)
        val diag = dart.call("cobratv/device", "netDiag").value as Map<*, *>
        assertTrue((diag["http_engine"] as String).startsWith("platform/"))
        // Unarmed, the network lab stays still.
        assertTrue(ShadowLog.getLogsForTag("CobraNetLab").isEmpty())
    }

    @Test
    fun decoderInitsReachTelemetry() {
        // The init counter is shared across tests, so the expected count is relative to its value
        // before this view opened.
        val before = CobraHandles.decoderInits
        view(1)
        open(1, server.url("/live/u/p/1.ts"))
        assertTrue(playing(1))
        val summary = dart.call("cobratv/exoplayer/telemetry", "summary").value as Map<*, *>
        val inits = "n=${before + 1}"
        assertTrue((summary["line"] as String).contains("dec=c2.cobra.stand-in.avc.decoder/hw $inits"))
        val diag = dart.call("cobratv/device", "netDiag").value as Map<*, *>
        assertTrue((diag["decoder_diag"] as String).contains(inits))
        // After the mpv decoder is reported as mediacodec, the summary line shows it.
        dart.call("cobratv/exoplayer/telemetry", "mpvDecoder", mapOf("current" to "mediacodec", "asked" to "auto"))
        assertTrue(((dart.call("cobratv/exoplayer/telemetry", "summary").value as Map<*, *>)["line"] as String).contains("mpv=mediacodec"))
    }

    @Test
    fun audioChoiceSwitchesTracksAndAFailedSlotIsNotPickedAgain() {
        // The German track's decoder fails, as a broken rendition would.
        ShadowMediaCodec.addDecoder(
            "c2.cobra.stand-in.mp4a-latm.decoder",
            ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
                if (input.get(input.limit() - 1) == 0x11.toByte()) {
                    // CodecException has no public constructor, so it is built by reflection.
                    throw MediaCodec.CodecException::class.java.getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
                        .apply { isAccessible = true }.newInstance(0, 0, "broken rendition")
                }
                output.put(input)
            },
        )
        server.paced["/two.ts"] = TestMedia.twoAudioTs(30)
        view(1)
        open(1, server.url("/two.ts"))
        assertTrue(playing(1))
        val tracks = synchronized(dart.heard) { dart.heard.last { it.second.method == "audioTracks" }.second.arguments as List<*> }
        assertEquals(listOf("en", "de"), tracks.map { (it as Map<*, *>)["language"] })
        val german = (tracks[1] as Map<*, *>)["key"]
        val english = (tracks[0] as Map<*, *>)["key"]
        // The key of the single track the latest audioTracks event marks as selected.
        fun current() = synchronized(dart.heard) {
            (dart.heard.last { it.second.method == "audioTracks" }.second.arguments as List<*>).map { it as Map<*, *> }.single { it["selected"] == true }["key"]
        }
        assertEquals(english, current())
        assertEquals(true, dart.call("cobratv/exoplayer/1", "audio", mapOf("key" to german)).value)
        assertTrue(dart.waitFor(5_000) { current() == german })
        // The German decoder fails: the slot is dropped and English plays again.
        assertTrue(dart.waitFor(15_000) { current() == english })
        dart.call("cobratv/exoplayer/1", "audio", mapOf("key" to german))
        dart.pass(1_500)
        assertEquals(english, current())
        // The failure is handled by falling back to English, and the German slot stays dropped
        // even when asked for again; no error event reaches Dart.
        assertTrue(events(1, "error").isEmpty())
    }

    @Test
    fun armedNetLabBenchesEachClientOnAVodOpenAndAgainOnTheNextLaunch() {
        server.routes["/movie/u/p/7.ts"] = TestMedia.ts(4) to "video/mp2t"
        // The lab only runs when this file exists.
        val arm = File("/sdcard/cobra_netlab")
        val madeDir = arm.parentFile!!.mkdirs()
        arm.writeText("")
        try {
            view(1, "live" to false)
            open(1, server.url("/movie/u/p/7.ts"))
            val lines = { ShadowLog.getLogsForTag("CobraNetLab").map { it.msg } }
            assertTrue(dart.waitFor(15_000) { lines().any { it.startsWith("=== NET LAB COMPLETE") } })
            for (client in listOf("DEFAULT", "OKHTTP", "CRONET")) {
                // For each of the three clients, a result line must report no error.
                assertTrue(client, lines().any { it.startsWith(client) && it.endsWith("err=none") })
            }
            // Reopened, the app starts the standalone run for the URL it remembered.
            dart.relaunch()
            assertTrue(dart.waitFor(2_000) { lines().contains("=== STANDALONE (no player) ===") })
            val prefs = dart.activity.getSharedPreferences("cobra_netlab", android.content.Context.MODE_PRIVATE)
            // The URL the lab remembers is the one the VOD view opened.
            assertEquals(server.url("/movie/u/p/7.ts"), prefs.getString("last_vod_url", null))
        } finally {
            arm.delete()
            // The directory is only deleted if this test created it.
            if (madeDir) arm.parentFile!!.delete()
            // The standalone run waits a minute before its first request; it is not left to run into other tests.
            Thread.getAllStackTraces().keys.filter { it.name == "cobra-netlab" }.forEach { it.interrupt() }
        }
    }
}
