/*
 * Hosts one media player inside a Flutter platform view and relays commands and playback events
 * over a per-view method channel. On construction it either takes over a handed-over PlayerCore or
 * builds a new one, choosing a teed live network stack or a VOD stack. It then attaches a
 * SurfaceView or TextureView, registers the player and analytics listeners, and on live views
 * starts a half-second audio health tick. Dart calls arrive in onMethodCall; open resets the
 * core's per-open state and calls prepare, which also serves reload. Player errors pass through
 * recovery steps before any reaches Dart, and park hands the core off so that dispose leaves it
 * running.
 */
package nz.co.ralvavia.cobratv.exoplayer

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TeeDataSource
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import nz.co.ralvavia.cobratv.UrlScrub
import nz.co.ralvavia.cobratv.VideoDecoderGate
import nz.co.ralvavia.cobratv.scheduling.HlsRecorder

/**
 * Browser-like and VLC-like user agents for stream requests.
 */
private const val BROWSER_UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
/**
 * Only onPlayerError uses this agent, for its single retry after the browser agent got an HTTP
 * status error.
 */
private const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

/**
 * Re-issue the media item if the video plays but the audio has not come
 * online after this many ms.
 */
private const val RELOAD_AUDIO_STUCK_MS = 3000L

/**
 * watchTick does not judge tile audio until this long after audioOnAtMs, so a freshly enabled
 * track can start producing output first.
 */
private const val TILE_AUDIO_ON_GRACE_MS = 2000L
/**
 * Delay before dropAudio disables audio after a tile is muted; unmuting within this wait cancels
 * the drop, so the track is not torn down and rebuilt.
 */
private const val TILE_AUDIO_RELEASE_WAIT_MS = 1500L

/** Largest video a texture screen accepts (either orientation). */
const val TEXTURE_MAX_WIDTH = 1920
const val TEXTURE_MAX_HEIGHT = 1088

/**
 * The check ignores orientation: the longer side is tested against the width limit and the shorter
 * against the height limit. So 1080x1920 fits, 1920x1088 fits, and 2560x1440 fails.
 */
fun textureFits(w: Int, h: Int): Boolean {
    return maxOf(w, h) <= TEXTURE_MAX_WIDTH && minOf(w, h) <= TEXTURE_MAX_HEIGHT
}

/** null if the current video fits a texture screen, else the reason it does not. */
fun textureAdoptionObjection(core: PlayerCore): String? {
    // Before any video is known the size is 0x0, which passes textureFits, so the result is null.
    val vs = core.player.videoSize
    return if (textureFits(vs.width, vs.height)) null
    else "above 1080p for a texture screen (${vs.width}x${vs.height})"
}

/**
 * Builds the usual DefaultLoadControl and wraps it in AdaptiveStartLoadControl.
 */
private fun DefaultLoadControl.Builder.buildAdaptiveStart(): LoadControl =
    AdaptiveStartLoadControl(build())

/**
 * The embedded player: a [PlatformView] around one [PlayerCore]. An adopted core (handed over through
 * [PlayerHandoff]) is used as it is, without a reconnect; otherwise a new core is built here.
 *
 * Dart drives it over the per-view channel `cobratv/exoplayer/<viewId>`:
 * `open` {url}, `play`, `pause`, `seek` {ms}, `volume` {volume}, `audio` {key}, `recordStart`
 * {path}, `recordStop`, `park`. Events back to Dart on the same channel: `state`, `error`,
 * `videoSize`, `firstFrame`, `audioTracks`.
 */
@OptIn(UnstableApi::class)
class CobraExoPlayerView(
    private val context: Context,
    viewId: Int,
    messenger: BinaryMessenger,
    private val isLive: Boolean,
    private val vod: Boolean,
    private val maxBufferMb: Int,
    private val hardwareOnly: Boolean,
    adopted: PlayerCore?,
    private val tile: Boolean,
    private val texture: Boolean,
) : PlatformView, MethodChannel.MethodCallHandler {
    // The channel name carries viewId, so calls and events of several views on screen never mix.
    private val channel = MethodChannel(messenger, "cobratv/exoplayer/$viewId")
    private val main = Handler(Looper.getMainLooper())
    // Only non-live VOD views take the cached VOD network stack in buildCore and the run-ahead in
    // open and dispose.
    private val vodStack = !isLive && vod
    // An adopted core keeps its player, factories and recorder; buildCore runs only when none was
    // handed over.
    private val core: PlayerCore = adopted ?: buildCore()
    private val player: ExoPlayer get() = core.player
    // The view type is fixed for the life of this object; attachSurface dispatches on it.
    private val view: View = if (texture) TextureView(context) else SurfaceView(context)
    private val budget = SurfaceDecoderBudget()
    // The array order is rendered, dropped, skipped, decoder releases, decoder inits;
    // onPlaybackStateChanged reads entries through VideoFrameTally.RENDERED and DROPPED.
    private val tally = VideoFrameTally<DecoderCounters> {
        intArrayOf(
            it.renderedOutputBufferCount, it.droppedBufferCount, it.skippedOutputBufferCount,
            it.decoderReleaseCount, it.decoderInitCount,
        )
    }
    private val audioWatch = LiveAudioWatch()
    // Last URL given to open, or an adopted player's current item URI; prepare does nothing while
    // it is null.
    private var url: String? = null
    // Set once by park; after that dispose neither detaches nor releases the core, and watchTick
    // stops.
    private var parked = false
    private var disposed = false

    private fun buildCore(): PlayerCore {
        // If the service cannot be had, the cast gives null and the core is built as not low-RAM.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val c = PlayerCore(isLive, am?.isLowRamDevice == true, maxBufferMb, hardwareOnly)
        // The live HTTP factory is stored on the core so onPlayerError can later switch its user
        // agent in place.
        c.httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(BROWSER_UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        // Live bytes run through the replay tee, so a recording can start with the recent past. An
        // HLS playlist is read through the same factory but is no part of the stream: it is skipped.
        val live = DataSource.Factory {
            // Each created source gets its own upstream and its own sink wrapper, so the playlist
            // flag belongs to one request.
            val upstream = c.httpFactory.createDataSource()
            // The wrapper delegates to the recorder's sink, but its open only records whether the
            // URI is HLS, and write discards bytes of such requests.
            val media = object : DataSink by c.recorder.dataSink {
                var playlist = false
                override fun open(dataSpec: DataSpec) { playlist = HlsRecorder.isHls(dataSpec.uri.toString()) }
                override fun write(buffer: ByteArray, offset: Int, length: Int) {
                    if (!playlist) c.recorder.dataSink.write(buffer, offset, length)
                }
            }
            // With the tee off, bytes go straight from upstream to the player and the recorder
            // sees none.
            if (c.teeEnabled) TeeDataSource(upstream, media) else upstream
        }
        // VOD requests use CobraHttp's stack, wrapped by CobraVodCache's player factory when it
        // supplies one, else used bare.
        val upstream: DataSource.Factory = if (vodStack) {
            val http = CobraHttp.vodFactory(context)
            CobraVodCache.playerFactory(context, http) ?: http
        } else live
        c.mediaSourceFactory = DefaultMediaSourceFactory(upstream)
        // With hardwareOnly, every decoder that CobraHandles flags as software is filtered out; a
        // mime with only software decoders then gets an empty list.
        val codecs = if (hardwareOnly) {
            MediaCodecSelector { mime, secure, tunneling ->
                MediaCodecUtil.getDecoderInfos(mime, secure, tunneling)
                    .filterNot { CobraHandles.isSoftwareDecoder(it.name) }
            }
        } else MediaCodecSelector.DEFAULT
        // Keeps the byte target positive: a maxBufferMb of 0 gives 1 MB, 1048576 bytes, and 64
        // gives 67108864.
        val mb = maxBufferMb.coerceAtLeast(1)
        // With time thresholds not prioritized, the byte target bounds buffering; the custom track
        // selector gets the core so it can read the audio wish and failed slots.
        c.player = ExoPlayer.Builder(context, DefaultRenderersFactory(context).setMediaCodecSelector(codecs))
            .setTrackSelector(LiveAudioTrackSelector(context, c))
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setTargetBufferBytes(mb * 1024 * 1024)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .buildAdaptiveStart(),
            )
            .setMediaSourceFactory(c.mediaSourceFactory)
            .build()
        c.countPipeline()
        // Only newly built players are reported to VideoDecoderGate; an adopted core was counted
        // when it was built.
        VideoDecoderGate.playerAcquired()
        Log.i(TAG, "new player=${c.playerId} live=$isLive vod=$vodStack buffer=${mb}MB hwOnly=$hardwareOnly")
        return c
    }

    override fun getView(): View = view

    // Every branch answers the result exactly once, either success, error or notImplemented.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "open" -> {
                val u = call.argument<String>("url")
                // A null or empty URL is refused with bad_args and nothing is opened.
                if (u.isNullOrEmpty()) result.error("bad_args", "url required", null)
                else { open(u); result.success(true) }
            }
            "play" -> { player.play(); result.success(true) }
            "pause" -> { player.pause(); result.success(true) }
            "seek" -> {
                // A missing ms argument seeks to position 0.
                player.seekTo(call.argument<Number>("ms")?.toLong() ?: 0L); result.success(true)
            }
            "volume" -> {
                // A missing volume means 1; on a tile any volume above 0 enables the audio track
                // and 0 schedules its drop, before the volume is applied.
                val v = call.argument<Number>("volume")?.toFloat() ?: 1f
                if (tile) setAudioOn(v > 0f)
                player.volume = v
                result.success(true)
            }
            "audio" -> result.success(chooseAudio(call.argument<String>("key")))
            "recordStart" -> {
                val path = call.argument<String>("path")
                // Recording needs a live view because only the live factory tees bytes into the
                // recorder; a throwing start becomes record_failed with a scrubbed message.
                if (path.isNullOrEmpty() || !isLive) result.error("bad_args", "path on a live view required", null)
                else runCatching { core.recorder.start(File(path)) }
                    .onSuccess { result.success(it) }
                    .onFailure { result.error("record_failed", UrlScrub.text(it.message), null) }
            }
            "recordStop" -> result.success(core.recorder.stop())
            "park" -> result.success(park())
            else -> result.notImplemented()
        }
    }

    // Resets the per-open fields before prepare, so first-frame time, the user-agent fallback, the
    // audio-stuck state and the rejoin budget count from this open. uaFallbackArmed is re-armed
    // here but uaFallbackUsed is not reset.
    private fun open(u: String) {
        url = u
        PlaybackErrorLog.noteOpen(u)
        core.pendingStartMs = SystemClock.elapsedRealtime()
        core.firstFrameRendered = false
        core.drewThisOpen = false
        core.uaFallbackAllowed = isLive
        core.uaFallbackArmed = true
        core.audioStuck.reset()
        core.liveWindowRejoins.reset(SystemClock.elapsedRealtime())
        audioWatch.reset()
        if (vodStack) {
            CobraNetLab.rememberUrl(context, u)
            if (CobraNetLab.isArmed()) CobraNetLab.run(context, u)
            // Starts CobraVodCache's run-ahead for the new URL; dispose stops it unless the view
            // was parked.
            CobraVodCache.startRunAhead(context, u, CobraHttp.vodFactory(context), 0L, 0L, { _, _, _ -> })
        }
        prepare()
    }

    // Shared by open and reload: setMediaItem replaces any current item, and the decoder counters
    // are snapshotted right after prepare so frame tallies count from this item. If no counters
    // exist yet, renderedAtOpen is 0.
    private fun prepare() {
        val u = url ?: return
        player.setMediaItem(MediaItem.fromUri(u))
        player.prepare()
        player.playWhenReady = true
        core.countersAtOpen = player.videoDecoderCounters
        core.renderedAtOpen = core.countersAtOpen?.renderedOutputBufferCount ?: 0
        tally.reset(core.countersAtOpen)
    }

    /** Re-issues the media item; with the reload-refresh switch on, the surface is refreshed too. */
    private fun reload(why: String) {
        // Reload keeps url and the per-open state; only the media item is reissued.
        Log.i(TAG, "reload player=${core.playerId}: $why")
        if (CobraHandles.reloadRefreshFlag()) refreshSurface()
        prepare()
    }

    // Returns false and changes nothing when key is null or matches no candidate. Otherwise it
    // builds a wish from the matching candidate, including the twin ordinal at the same index,
    // marks the choice as not automatic and asks the selector to pick again.
    private fun chooseAudio(key: String?): Boolean {
        val cands = core.audioCandidates
        val i = cands.indexOfFirst { it.key == key }
        if (i < 0) return false
        val c = cands[i]
        core.audioWish = LiveAudioChoice.Wish(
            c.language, c.mime, c.channels, c.label, c.fid, LiveAudioChoice.twinOrdinals(cands)[i],
        )
        core.audioAutoSwitched = false
        (player.trackSelector as? LiveAudioTrackSelector)?.reselect()
        return true
    }

    /** Tile audio: muted tiles hold no audio track; it is dropped only after a short wait. */
    private val dropAudio = Runnable {
        // Disables the whole audio track type, so a muted tile holds no audio decoder.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true).build()
    }

    // Any pending drop is cancelled first, so mute then unmute within the wait keeps the track.
    // The early return skips calls that match the current state. Enabling is immediate and stamps
    // audioOnAtMs for the grace period; disabling only posts dropAudio.
    private fun setAudioOn(on: Boolean) {
        main.removeCallbacks(dropAudio)
        if (on == !core.audioOff) return
        core.audioOff = !on
        if (on) {
            core.audioOnAtMs = SystemClock.elapsedRealtime()
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).build()
        } else {
            main.postDelayed(dropAudio, TILE_AUDIO_RELEASE_WAIT_MS)
        }
    }

    // Parks at most once and never after dispose, returning null in those cases; otherwise returns
    // PlayerHandoff.park's result and passes detach to it.
    private fun park(): String? {
        if (parked || disposed) return null
        parked = true
        return PlayerHandoff.park(core) { detach() }
    }

    // Each removal sits in its own runCatching, so one that throws still lets the rest run.
    private fun detach() {
        main.removeCallbacks(watchTick)
        main.removeCallbacks(dropAudio)
        runCatching { player.removeListener(listener) }
        runCatching { player.removeAnalyticsListener(analytics) }
        runCatching { player.clearVideoSurface() }
    }

    private fun attachSurface() {
        when (view) {
            is SurfaceView -> player.setVideoSurfaceView(view)
            is TextureView -> player.setVideoTextureView(view)
        }
    }

    /** Soft refresh: the decoders let go of the surface and take it again. */
    private fun refreshSurface() {
        // Time is measured from clearing to reattaching and reported to CobraHandles; the budget
        // learns of the refresh.
        val t0 = SystemClock.elapsedRealtime()
        player.clearVideoSurface()
        attachSurface()
        budget.refreshed()
        CobraHandles.noteRefresh(SystemClock.elapsedRealtime() - t0)
    }

    /** Live audio health: a stalled audio counter under arriving buffer reloads or drops the slot. */
    private val watchTick: Runnable = object : Runnable {
        // The tick reposts itself before any check below, so an early return still keeps it
        // running until the view is disposed or parked.
        override fun run() {
            if (disposed || parked) return
            main.postDelayed(this, WATCH_TICK_MS)
            val now = SystemClock.elapsedRealtime()
            // Audio that was just switched on in a tile gets its grace before it is judged.
            if (core.audioOff || now - core.audioOnAtMs < TILE_AUDIO_ON_GRACE_MS) return
            // -1 stands in for no audio decoder counters yet.
            val rendered = player.audioDecoderCounters?.renderedOutputBufferCount ?: -1
            val stuck = audioWatch.stuckFor(
                now, rendered, player.totalBufferedDuration, player.isPlaying, RELOAD_AUDIO_STUCK_MS,
            )
            if (!stuck) return
            // Cleared after a positive verdict so the next judgment starts fresh rather than
            // firing every tick.
            audioWatch.reset()
            // Without a current audio format there is no slot to blame, so neither failure nor
            // reload happens.
            val key = currentAudioKey() ?: return
            // When audioStuck blames the track, the slot is failed and another is picked;
            // otherwise the same item is reissued.
            if (core.audioStuck.blamesTrack(now, key, core.audioPassthrough, rebuilding = true)) {
                failAudio(key, "stuck audio")
            } else {
                reload("audio stuck for ${RELOAD_AUDIO_STUCK_MS}ms")
            }
        }
    }

    private fun currentAudioKey(): String? {
        val f = player.audioFormat ?: return null
        // Same key form as onPlayerError and onAudioSinkError use, so a blamed slot matches the
        // one marked failed.
        return LiveAudioChoice.key(f.id, f.sampleMimeType, f.language)
    }

    /** The slot is marked failed, so the live selector never picks it again. */
    private fun failAudio(key: String, why: String) {
        Log.i(TAG, "audio slot failed ($why)")
        core.failedAudio = core.failedAudio + key
        // Marks this switch as automatic, the opposite of chooseAudio.
        core.audioAutoSwitched = true
        (player.trackSelector as? LiveAudioTrackSelector)?.reselect()
    }

    // Events after dispose are dropped, and calls off the main thread are posted there, since a
    // Flutter channel must be invoked on the platform thread.
    private fun send(method: String, args: Any?) {
        if (disposed) return
        if (Looper.myLooper() == Looper.getMainLooper()) channel.invokeMethod(method, args)
        else main.post { channel.invokeMethod(method, args) }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // STATE_IDLE and any other value map to idle.
            val state = when (playbackState) {
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }
            // Frame counts since the last prepare go with every state event.
            val frames = tally.read(player.videoDecoderCounters)
            send(
                "state",
                mapOf(
                    "state" to state,
                    "rendered" to frames[VideoFrameTally.RENDERED],
                    "dropped" to frames[VideoFrameTally.DROPPED],
                ),
            )
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // A 0 width or height means no video size is known yet, so nothing is sent.
            if (videoSize.width == 0 || videoSize.height == 0) return
            send("videoSize", mapOf("width" to videoSize.width, "height" to videoSize.height))
        }

        override fun onRenderedFirstFrame() {
            core.firstFrameRendered = true
            core.drewThisOpen = true
            // Time since pendingStartMs; for an adopted core that was never opened here, it is
            // whatever the previous view set.
            send("firstFrame", mapOf("ms" to SystemClock.elapsedRealtime() - core.pendingStartMs))
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Candidates are flattened over all audio groups in group order, and selected holds
            // each one's flag at the same index.
            val cands = ArrayList<LiveAudioChoice.Candidate>()
            val selected = ArrayList<Boolean>()
            for (group in tracks.groups) {
                if (group.type != C.TRACK_TYPE_AUDIO) continue
                for (t in 0 until group.length) {
                    cands.add(LiveAudioTrackSelector.candidateOf(group.getTrackFormat(t), group.getTrackSupport(t)))
                    selected.add(group.isTrackSelected(t))
                }
            }
            // Stored even when empty, so chooseAudio then finds nothing; the event is only sent
            // when at least one exists.
            core.audioCandidates = cands
            if (cands.isNotEmpty()) {
                send(
                    "audioTracks",
                    cands.mapIndexed { i, it ->
                        mapOf("key" to it.key, "language" to it.language, "label" to it.label, "selected" to selected[i])
                    },
                )
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Every error is logged first, whether or not a recovery step below handles it.
            PlaybackErrorLog.record(error.errorCodeName, error.cause?.message ?: error.message)
            val now = SystemClock.elapsedRealtime()
            // Behind the live window: rejoin at the live edge while the budget lasts.
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && isLive) {
                // Seeks to the live edge and prepares again only while liveWindowRejoins.take
                // grants a positive value; otherwise the error falls through.
                if (core.liveWindowRejoins.take(now) > 0) {
                    player.seekToDefaultPosition()
                    player.prepare()
                    return
                }
            }
            // A status the browser agent got refused is tried once more as VLC.
            val http = error.cause as? HttpDataSource.InvalidResponseCodeException
            // The status is kept for any HTTP status error, even when no retry follows.
            if (http != null) core.lastHttpStatus = http.responseCode
            // The retry needs a live view, an arm set by open, and no earlier use on this core.
            // The agent change applies to the shared factory, so every later request of this core
            // uses the VLC agent.
            if (http != null && core.uaFallbackAllowed && core.uaFallbackArmed && !core.uaFallbackUsed) {
                core.uaFallbackUsed = true
                core.uaFallbackArmed = false
                core.httpFactory.setUserAgent(VLC_UA)
                reload("HTTP ${http.responseCode}: retrying as VLC")
                return
            }
            // A renderer failure on the audio track blames that slot on a live channel.
            val exo = error as? ExoPlaybackException
            // Only an audio renderer failure on a live view counts; a video renderer failure goes
            // on to Dart.
            if (isLive && exo?.type == ExoPlaybackException.TYPE_RENDERER &&
                player.getRendererType(exo.rendererIndex) == C.TRACK_TYPE_AUDIO
            ) {
                val key = exo.rendererFormat?.let { LiveAudioChoice.key(it.id, it.sampleMimeType, it.language) }
                // The slot is failed unless audioWatch.noteError returns true for this moment.
                if (key != null && !audioWatch.noteError(now)) {
                    failAudio(key, error.errorCodeName)
                    // Preparing again lets the player leave the error state with the selector's
                    // new choice.
                    player.prepare()
                    return
                }
            }
            // The message goes through UrlScrub.text before crossing to Dart.
            send("error", mapOf("code" to error.errorCodeName, "message" to UrlScrub.text(error.message)))
        }
    }

    private val analytics = object : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            // Each video decoder init is counted; when the budget says a refresh is due under the
            // current cap, the refresh is posted to the main thread rather than run inside this
            // callback.
            budget.decoderInitialized()
            CobraHandles.noteDecoderInit(decoderName, budget.onSurface)
            if (budget.refreshDue(CobraHandles.capNow())) main.post { refreshSurface() }
        }

        override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
            budget.decoderFailed()
            CobraHandles.noteCodecError()
        }

        override fun onAudioTrackInitialized(
            eventTime: AnalyticsListener.EventTime,
            audioTrackConfig: AudioSink.AudioTrackConfig,
        ) {
            // True for an encoded, non-PCM output; onAudioSinkError and the stuck check use it.
            core.audioPassthrough = !Util.isEncodingLinearPcm(audioTrackConfig.encoding)
        }

        override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
            val f = player.audioFormat ?: return
            // A sink error blames the track only on live views, for a mime LiveAudioChoice names,
            // and only while passthrough is known to be true.
            if (isLive && LiveAudioChoice.outputFailureBlamesTrack(f.sampleMimeType) && core.audioPassthrough == true) {
                failAudio(LiveAudioChoice.key(f.id, f.sampleMimeType, f.language), "audio sink error")
            }
        }
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) = CobraHandles.noteSurface(true)
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The budget learns that decoders have lost this surface.
            CobraHandles.noteSurface(false)
            budget.surfaceDestroyed()
        }
    }

    // Runs last, once every listener above exists.
    init {
        // Runs after every listener field above is initialized, because these calls hand them to
        // the channel and the player.
        channel.setMethodCallHandler(this)
        CobraHandles.noteSurfaceView(true)
        (view as? SurfaceView)?.holder?.addCallback(surfaceCallback)
        attachSurface()
        player.addListener(listener)
        player.addAnalyticsListener(analytics)
        // Decoders an adopted player already holds are seated on this view's surface.
        repeat(core.liveDecoders) { budget.decoderCarriedOver() }
        if (texture) {
            // Texture views cap selectable video at the same 1920x1088 bounds that textureFits
            // uses.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setMaxVideoSize(TEXTURE_MAX_WIDTH, TEXTURE_MAX_HEIGHT).build()
        }
        // Tiles start muted, so this only schedules the audio drop after the release wait.
        if (tile) setAudioOn(false)
        if (adopted != null) {
            // An adopted player keeps playing its item, so its URI becomes url and a later reload
            // can prepare it again.
            url = player.currentMediaItem?.localConfiguration?.uri?.toString()
            Log.i(TAG, "adopted player=${core.playerId} live=$isLive")
        }
        // The audio health tick runs on live views only.
        if (isLive) main.postDelayed(watchTick, WATCH_TICK_MS)
    }

    // Safe to call twice. A parked core is left running for its next owner; otherwise listeners
    // and surface are detached, VOD run-ahead stops, and the core is released.
    override fun dispose() {
        if (disposed) return
        channel.setMethodCallHandler(null)
        CobraHandles.noteSurfaceView(false)
        (view as? SurfaceView)?.holder?.removeCallback(surfaceCallback)
        if (!parked) {
            detach()
            if (vodStack) CobraVodCache.stopRunAhead()
            core.release()
        }
        disposed = true
    }

    private companion object {
        const val TAG = "CobraExoPlayer"
        const val WATCH_TICK_MS = 500L
    }
}
