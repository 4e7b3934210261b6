/*
 * Checks the recordingPoster call on the cobratv/media channel against a small TS file given one
 * fake frame. The call must report the runtime, write a JPEG thumbnail and reuse that thumbnail on
 * a second call. It must answer an empty map for a missing file, and skip the frame grab while a
 * player holds VideoDecoderGate.
 */
package nz.co.ralvavia.cobratv

import android.graphics.Bitmap
import java.io.File
import nz.co.ralvavia.cobratv.start.Dart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecordingPosterTest {
    private val dart = Dart()
    private val rec = File(dart.activity.filesDir, "rec.ts").apply { writeBytes(TestMedia.ts(4)) }

    init {
        // Registers a 32×24 bitmap as the frame at time 0 for this path, so the metadata retriever
        // has a frame to grab.
        ShadowMediaMetadataRetriever.addFrame(rec.path, 0L, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))
    }

    @Test
    fun posterAnswersRuntimeAndAJpegThenTheCachedOne() {
        val out = dart.call("cobratv/media", "recordingPoster", mapOf("path" to rec.path)).value as Map<*, *>
        assertEquals(3960L, out["durationMs"])
        val thumb = File(out["thumb"] as String)
        // The first two bytes must be the JPEG start marker; masking with 0xFF compares them as
        // unsigned values.
        assertEquals(listOf(0xFF, 0xD8), thumb.readBytes().take(2).map { it.toInt() and 0xFF })
        // The thumbnail is backdated, and the second call returns the same path with the same
        // time, so it was reused, not written again.
        thumb.setLastModified(1000L)
        val again = dart.call("cobratv/media", "recordingPoster", mapOf("path" to rec.path)).value as Map<*, *>
        assertEquals(thumb.path, again["thumb"])
        assertEquals(1000L, thumb.lastModified())
        assertEquals(emptyMap<String, Any>(), dart.call("cobratv/media", "recordingPoster", mapOf("path" to rec.path + ".missing")).value)
    }

    @Test
    fun noGrabWhileAPlayerHoldsTheGate() {
        VideoDecoderGate.playerAcquired()
        try {
            val out = dart.call("cobratv/media", "recordingPoster", mapOf("path" to rec.path)).value as Map<*, *>
            assertFalse(out.containsKey("thumb"))
            assertTrue(out.containsKey("durationMs"))
        } finally {
            VideoDecoderGate.playerReleased()
        }
        // After release, a grab can be taken again; endGrab gives it back so the gate is left
        // free.
        assertTrue(VideoDecoderGate.tryGrab())
        VideoDecoderGate.endGrab()
    }
}
