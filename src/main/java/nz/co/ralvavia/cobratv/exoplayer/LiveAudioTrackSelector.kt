package nz.co.ralvavia.cobratv.exoplayer

import android.content.Context
import android.util.Pair
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.MappingTrackSelector

/**
 * Live-channel audio selector. On a live stream the audio track is picked by [LiveAudioChoice] from
 * every audio rendition, its renderer format support, the preferred language, the requested audio
 * and the audio that already failed. Anything that isn't live is delegated to stock selection.
 */
internal class LiveAudioTrackSelector(
    context: Context,
    private val core: PlayerCore,
) : DefaultTrackSelector(context) {

    /** Re-run track selection to pick an audio track again. */
    fun reselect() {
        // invalidate() makes the player run track selection again, so selectAudioTrack reads the
        // current core state.
        invalidate()
    }

    @Throws(ExoPlaybackException::class)
    override fun selectAudioTrack(
            mappedTrackInfo: MappingTrackSelector.MappedTrackInfo,
            rendererFormatSupports: Array<Array<IntArray>>,
            rendererMixedMimeTypeAdaptationSupports: IntArray,
            params: Parameters
    ): Pair<ExoTrackSelection.Definition, Int>? {
        // core.isLive is read on every selection, so a stream switching kind takes the matching
        // path at the next reselect().
        if (!core.isLive) {
            return super.selectAudioTrack(
                    mappedTrackInfo,
                    rendererFormatSupports,
                    rendererMixedMimeTypeAdaptationSupports,
                    params
            )
        }

        // Flatten the candidates + a matching (renderer, group, track) coordinate list in lock-step.
        val coords = mutableListOf<IntArray>() // {rendererIndex, groupIndex, trackIndex}
        // coords and candidates are appended together, so index i in one names the same track as
        // index i in the other. The index from pick relies on that.
        val candidates = mutableListOf<LiveAudioChoice.Candidate>()
        for (r in 0 until mappedTrackInfo.rendererCount) {
            // Only audio renderers add candidates. Video and text renderers keep their own
            // selection.
            if (mappedTrackInfo.getRendererType(r) != C.TRACK_TYPE_AUDIO) continue
            val groups = mappedTrackInfo.getTrackGroups(r)
            for (g in 0 until groups.length) {
                val group = groups[g]
                for (t in 0 until group.length) {
                    coords.add(intArrayOf(r, g, t))
                    // The format-support bits are taken out of the packed capabilities int before
                    // they are mapped to a verdict.
                    candidates.add(
                            candidateOf(
                                    group.getFormat(t),
                                    RendererCapabilities.getFormatSupport(
                                            rendererFormatSupports[r][g][t]
                                    )
                            )
                    )
                }
            }
        }

        val idx =
                LiveAudioChoice.pick(
                        candidates,
                        preferredLanguage(core.audioLanguage),
                        core.audioWish,
                        core.failedAudio
                )
        // A negative index means no candidate was chosen. Null leaves the audio renderer with no
        // selection.
        if (idx < 0) return null

        val (r, g, t) = coords[idx]
        val groupsAtSel = mappedTrackInfo.getTrackGroups(r)

        // This definition holds a single track, so there is no adaptation between audio
        // renditions.
        val override = ExoTrackSelection.Definition(groupsAtSel.get(g), t)
        // The second value of the pair is the renderer that plays the chosen group.
        return Pair(override, r)
    }

    companion object {
        /**
         * The user's preferred language: the explicit choice when set, otherwise the device's
         * primary system language.
         */
        fun preferredLanguage(appLanguage: String?): String? {
            if (!appLanguage.isNullOrBlank()) return appLanguage
            // If reading the system languages throws, or the list is empty, the result is null.
            return runCatching { Util.getSystemLanguageCodes().firstOrNull() }.getOrNull()
        }

        /** Map ExoPlayer's format-support value to our verdict vocabulary. */
        fun supportOf(formatSupport: Int): LiveAudioChoice.Support = when (formatSupport) {
            C.FORMAT_HANDLED -> LiveAudioChoice.Support.HANDLED
            // Every other value, such as unsupported subtype or type, maps to UNSUPPORTED.
            C.FORMAT_EXCEEDS_CAPABILITIES -> LiveAudioChoice.Support.EXCEEDS
            else -> LiveAudioChoice.Support.UNSUPPORTED
        }

        fun candidateOf(fmt: Format, formatSupport: Int) = LiveAudioChoice.Candidate(
            key = LiveAudioChoice.key(fmt.id, fmt.sampleMimeType, fmt.language),
            language = fmt.language,
            label = fmt.label,
            mime = fmt.sampleMimeType,
            channels = fmt.channelCount,
            support = supportOf(formatSupport),
            fid = fmt.id
        )
    }
}
