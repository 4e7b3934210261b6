package nz.co.ralvavia.cobratv.exoplayer

import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl

/**
 * Browser-like and VLC-like user agents for stream requests.
 */
private const val BROWSER_UA =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
private const val VLC_UA = "VLC/3.0.20 LibVLC/3.0.20"

/**
 * Re-issue the media item if the video plays but the audio has not come
 * online after this many ms.
 */
private const val RELOAD_AUDIO_STUCK_MS = 3000L

private const val TILE_AUDIO_ON_GRACE_MS = 2000L
private const val TILE_AUDIO_RELEASE_WAIT_MS = 1500L

/** Largest video a texture screen accepts (either orientation). */
const val TEXTURE_MAX_WIDTH = 1920
const val TEXTURE_MAX_HEIGHT = 1088

/**
 * Orientation-agnostic: the longer side is checked against the width limit and the shorter side
 * against the height limit, so 1080x1920 fits while 2560x1080 does not.
 */
fun textureFits(w: Int, h: Int): Boolean {
    return maxOf(w, h) <= TEXTURE_MAX_WIDTH && minOf(w, h) <= TEXTURE_MAX_HEIGHT
}

/** null if the current video fits a texture screen, else the reason it does not. */
fun textureAdoptionObjection(core: PlayerCore): String? {
    // Before any video size is reported both sides are 0, which fits.
    val vs = core.player.videoSize
    return if (textureFits(vs.width, vs.height)) null
    else "above 1080p for a texture screen (${vs.width}x${vs.height})"
}

private fun DefaultLoadControl.Builder.buildAdaptiveStart(): LoadControl =
    AdaptiveStartLoadControl(build())
