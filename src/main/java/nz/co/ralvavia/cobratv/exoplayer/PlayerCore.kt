package nz.co.ralvavia.cobratv.exoplayer

import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import nz.co.ralvavia.cobratv.VideoDecoderGate

/**
 * One [player] together with the state a session keeps beside it: the HLS source factories, the replay
 * [recorder], decoder and audio-track counts, UA-fallback flags, open-time counter baselines and the live
 * audio selection.
 */
class PlayerCore(
    val isLive: Boolean,
    val lowRam: Boolean,
    val vodBufferMb: Int,
    val hardwareOnly: Boolean,
) {
    /**
     * Assigned by the owner after construction; playerId, countPipeline and release throw if
     * called before this is set.
     */
    lateinit var player: ExoPlayer
    lateinit var mediaSourceFactory: DefaultMediaSourceFactory
    lateinit var httpFactory: DefaultHttpDataSource.Factory

    /** Replay buffer size: 24 MiB on low-RAM devices, 64 MiB otherwise. */
    val tierReplayBytes: Int = if (lowRam) 24 shl 20 else 64 shl 20

    /**
     * Must stay below tierReplayBytes: initializers run top to bottom, so placed above it the
     * recorder would be sized 0.
     */
    val recorder: RecordingSink = RecordingSink(tierReplayBytes)

    @Volatile var contended = false
    var audioOff = false
    var audioOnAtMs = 0L

    /** Video decoders opened minus closed on [player], as seen by [pipelineCount]. */
    var liveDecoders = 0
    var audioTracksHeld = 0

    /** Counts video decoders and audio tracks as they are opened and released on [player]. */
    val pipelineCount: AnalyticsListener = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            liveDecoders++
            CobraHandles.noteDecoderOpened()
        }
        override fun onVideoDecoderReleased(eventTime: AnalyticsListener.EventTime, decoderName: String) {
            // Only counted decoders are reported closed, so a release without a matching init
            // neither drops below zero nor reports a close.
            if (liveDecoders > 0) { liveDecoders--; CobraHandles.noteDecodersClosed() }
        }
        override fun onAudioTrackInitialized(
            eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig,
        ) { audioTracksHeld++ }
        // Floors at zero when a release arrives without a matching init.
        override fun onAudioTrackReleased(
            eventTime: AnalyticsListener.EventTime, audioTrackConfig: AudioSink.AudioTrackConfig,
        ) { audioTracksHeld = (audioTracksHeld - 1).coerceAtLeast(0) }
    }

    /** Registers [pipelineCount] on [player]. */
    fun countPipeline() {
        player.addAnalyticsListener(pipelineCount)
    }

    /** Whether the [recorder] tee is on. */
    @Volatile var teeEnabled: Boolean = true

    @Volatile var prerollTargetMs = 0L

    /** UA-fallback flags and the last HTTP status seen. */
    @Volatile var uaFallbackAllowed = false
    @Volatile var uaFallbackUsed = false
    @Volatile var uaFallbackArmed = false
    @Volatile var lastHttpStatus = 0

    internal val liveWindowRejoins = LiveWindowRejoins()

    /** Decoder counters and rendered-frame count captured at open, used as baselines. */
    var countersAtOpen: DecoderCounters? = null
    var renderedAtOpen = 0

    var pendingStartMs = 0L
    var firstFrameRendered = false
    var drewThisOpen = false

    @Volatile var audioLanguage: String? = null
    @Volatile var audioWish: LiveAudioChoice.Wish? = null
    @Volatile var failedAudio: Set<String> = emptySet()
    var audioAutoSwitched = false
    var audioCandidates: List<LiveAudioChoice.Candidate> = emptyList()
    var audioPassthrough: Boolean? = null
    val audioStuck = LiveAudioStuckRule()

    /** Identity hash of [player] in hex, for logs. */
    val playerId: String
        get() = Integer.toHexString(System.identityHashCode(player))

    private var released = false

    /** Releases once: settles the decoder counts, then stops the recorder and the player, ignoring failures. */
    fun release() {
        // Set before any teardown so a second call, even one made while this is running, does
        // nothing.
        if (released) return
        released = true
        // Runs before the player is released. The listener is removed first, so decoders closed by
        // player.release() are not reported a second time.
        decodersGone()
        runCatching { VideoDecoderGate.playerReleased() }
        runCatching { recorder.stop() }
        runCatching { recorder.release() }
        runCatching { player.stop() }
        runCatching { player.clearVideoSurface() }
        runCatching { player.release() }
    }

    /** Unregisters [pipelineCount] and reports every decoder it still counts as closed. */
    fun decodersGone() {
        runCatching { player.removeAnalyticsListener(pipelineCount) }
        // Reports the remaining count in one call. Zeroing afterwards makes a repeated call report
        // nothing.
        CobraHandles.noteDecodersClosed(liveDecoders)
        liveDecoders = 0
        audioTracksHeld = 0
    }
}
