/*
 * Unit tests for the small decision classes behind the player view, run without Robolectric. Every
 * rule gets its time passed in explicitly, in milliseconds, so each test steps the clock by hand
 * and checks exactly when a rule changes its answer.
 */
package nz.co.ralvavia.cobratv

import nz.co.ralvavia.cobratv.exoplayer.LiveAudioChoice
import nz.co.ralvavia.cobratv.exoplayer.LiveAudioStuckRule
import nz.co.ralvavia.cobratv.exoplayer.LiveAudioWatch
import nz.co.ralvavia.cobratv.exoplayer.LiveWindowRejoins
import nz.co.ralvavia.cobratv.exoplayer.MediaTekHandles
import nz.co.ralvavia.cobratv.exoplayer.RecordingSink
import nz.co.ralvavia.cobratv.exoplayer.SurfaceDecoderBudget
import nz.co.ralvavia.cobratv.exoplayer.VideoFrameTally
import nz.co.ralvavia.cobratv.exoplayer.textureFits
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The decisions the player view acts on. */
class PlayerRulesTest {
    @Test
    fun rejoinBudgetRefusesFlapsAndRunsDry() {
        val r = LiveWindowRejoins()
        // Tokens are numbered 1, 2, 3. A take 2999 after the last one is too soon, while 3000
        // after it succeeds. The fourth take at 9000 finds the budget spent, and at 60000 the
        // token taken at 0 has been freed.
        assertEquals(1, r.take(0))
        assertEquals(LiveWindowRejoins.TOO_SOON, r.take(2_999))
        assertEquals(2, r.take(3_000))
        assertEquals(3, r.take(6_000))
        assertEquals(LiveWindowRejoins.SPENT, r.take(9_000))
        // The first token frees a window after it was taken.
        assertEquals(3, r.take(60_000))
        r.reset(70_000)
        // After reset at 70000, a take only 1000 later is again too soon.
        assertEquals(LiveWindowRejoins.TOO_SOON, r.take(71_000))
    }

    @Test
    fun stuckAudioBlamesTheTrackOnARepeatOrAPassthrough() {
        val rule = LiveAudioStuckRule()
        assertFalse(rule.blamesTrack(0, "a", false, rebuilding = true))
        // A repeat on track a 30000 later blames it, while a different track at the same time does
        // not. A null third argument does not blame even at 100000, and true blames at once.
        assertTrue(rule.blamesTrack(30_000, "a", false, rebuilding = true))
        assertFalse(rule.blamesTrack(30_000, "b", false, rebuilding = true))
        assertFalse(rule.blamesTrack(100_000, "b", null, rebuilding = false))
        assertTrue(rule.blamesTrack(0, "c", true, rebuilding = false))
    }

    @Test
    fun audioWatchFiresOncePerStallAndOnErrorBursts() {
        val w = LiveAudioWatch()
        assertFalse(w.tick(0, 10, 1_000, playing = true))
        assertFalse(w.tick(3_000, 10, 3_000, playing = true))
        // The stall fires at 4000, when the third argument is still 3000 as at the previous tick.
        // It does not fire again at 5000, after that value has moved on.
        assertTrue(w.tick(4_000, 10, 3_000, playing = true))
        assertFalse(w.tick(5_000, 10, 4_000, playing = true))
        // Muted or without new buffer: no stall.
        w.reset()
        w.tick(0, 1, 0, playing = true)
        assertFalse(w.tick(5_000, 1, 500, playing = true))
        assertFalse(w.noteError(0))
        assertFalse(w.noteError(500))
        assertFalse(w.noteError(3_000))
        // Errors at 0, 500 and 3000 do not fire; the one at 6000 does.
        assertTrue(w.noteError(6_000))
    }

    @Test
    fun audioChoiceSkipsFailedAndUnsupportedSlots() {
        fun c(lang: String, support: LiveAudioChoice.Support = LiveAudioChoice.Support.HANDLED) =
            LiveAudioChoice.Candidate(LiveAudioChoice.key(lang, "audio/mp4a-latm", lang), lang, null, "audio/mp4a-latm", 2, support)
        val slots = listOf(c("en"), c("de"), c("fr", LiveAudioChoice.Support.UNSUPPORTED))
        val wishDe = LiveAudioChoice.Wish("de", "audio/mp4a-latm", 2, null)
        // The wish for de wins over the current en slot.
        assertEquals(1, LiveAudioChoice.pick(slots, "en", wishDe))
        // With de marked failed, the pick falls back to en at index 0. With en and de both failed
        // and fr unsupported, nothing is left and the answer is -1.
        assertEquals(0, LiveAudioChoice.pick(slots, "en", wishDe, setOf(slots[1].key)))
        assertEquals(-1, LiveAudioChoice.pick(slots, "fr", null, setOf(slots[0].key, slots[1].key)))
        assertTrue(LiveAudioChoice.outputFailureBlamesTrack("audio/ac3"))
        assertFalse(LiveAudioChoice.outputFailureBlamesTrack("audio/raw"))
    }

    @Test
    fun surfaceRefreshIsDueAtTheCap() {
        val b = SurfaceDecoderBudget()
        val cap = MediaTekHandles.capFor(affected = true, override = 0)
        assertEquals(3, cap)
        // Two decoder events stay under the cap of 3, and a failure as the third reaches it.
        // refreshed starts the count again, an override of -1 gives a cap of 0, and with the
        // unaffected cap no refresh is ever due.
        b.decoderInitialized(); b.decoderCarriedOver()
        assertFalse(b.refreshDue(cap))
        b.decoderFailed()
        assertTrue(b.refreshDue(cap))
        b.refreshed()
        assertFalse(b.refreshDue(cap))
        assertEquals(0, MediaTekHandles.capFor(affected = true, override = -1))
        assertFalse(b.refreshDue(MediaTekHandles.capFor(affected = false, override = 0)))
    }

    @Test
    fun frameTallyNeverGoesBackAcrossDecoderSwaps() {
        val tally = VideoFrameTally<IntArray> { it }
        val a = intArrayOf(10, 1, 0, 0, 1)
        tally.reset(a)
        a[0] = 25
        val b = intArrayOf(5, 0, 0, 0, 1)
        // a changes to 25 after the reset, so the old decoder added 15 since then. Adding the new
        // decoder's 5 gives 20, and the other slots work the same way: (1 − 1) + 0 = 0 and (1 − 1)
        // + 1 = 1.
        assertArrayEquals(intArrayOf(20, 0, 0, 0, 1), tally.read(b))
    }

    @Test
    fun textureFitsEitherOrientation() {
        assertTrue(textureFits(1080, 1920))
        // 1080x1920 fits when rotated, but 2560x1080 fits in neither orientation.
        assertFalse(textureFits(2560, 1080))
    }

    @Test
    fun replayRingKeepsTheNewestWholeChunks() {
        val sink = RecordingSink(100)
        sink.dataSink.write(ByteArray(60) { 1 }, 0, 60)
        sink.dataSink.write(ByteArray(60) { 2 }, 0, 60)
        // Both 60-byte chunks together exceed the 100-byte ring, and only whole chunks are kept,
        // so just the newest 60 bytes remain.
        assertEquals(60, sink.replayBuffered)
        val f = java.io.File.createTempFile("clip", ".ts")
        sink.start(f)
        sink.dataSink.write(ByteArray(5) { 3 }, 0, 5)
        // The recording starts with the 60 replayed bytes and adds the 5 new ones, 65 bytes in
        // all.
        assertEquals(65L, sink.stop())
        assertEquals(ByteArray(60) { 2 }.toList() + ByteArray(5) { 3 }.toList(), f.readBytes().toList())
    }
}
