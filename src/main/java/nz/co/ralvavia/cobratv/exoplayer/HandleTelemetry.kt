/*
 * Collects playback diagnostics in memory: decoder inits and their software or hardware type, live
 * and peak decoder counts, surface and surface-view lifecycles, refresh timings, engine switches
 * and starts, and the current mpv decode mode. Callers report events through the note methods.
 * Every field has a private setter, so only this class changes it, and each is volatile so other
 * threads read the latest value. compact turns the state into one space-separated key=value line,
 * which snapshotWith and summary reuse. errorSuffix builds a shorter bracketed form, and clip
 * cleans and truncates every free-text value.
 */
package nz.co.ralvavia.cobratv.exoplayer

open class HandleTelemetry {

    @Volatile
    var decoderInits = 0
        private set
    @Volatile
    var softwareInits = 0
        private set
    @Volatile
    var lastDecoder: String? = null
        private set
    @Volatile
    var lastDecoderSoftware = false
        private set
    @Volatile
    var sawAffectedDecoder = false
        private set

    @Volatile
    var maxOnOneSurface = 0
        private set
    @Volatile
    var decodersNow = 0
        private set
    @Volatile
    var decodersPeak = 0
        private set
    @Volatile
    var peakSinceMark = 0
        private set

    @Volatile
    var codecErrors = 0
        private set

    @Volatile
    var surfaceViewsCreated = 0
        private set
    @Volatile
    var surfaceViewsDestroyed = 0
        private set
    @Volatile
    var surfacesCreated = 0
        private set
    @Volatile
    var surfacesDestroyed = 0
        private set

    @Volatile
    var refreshes = 0
        private set
    @Volatile
    var refreshMaxMs = 0L
        private set

    @Volatile
    var engineSwitches = 0
        private set
    @Volatile
    var lastSwitch: String? = null
        private set
    @Volatile
    var engineStarts = 0
        private set
    @Volatile
    var lastStart: String? = null
        private set

    @Volatile
    var mpvDecode: String? = null
        private set

    /**
     * Matches the lowercased name by prefix or substring, and a null name returns false. For
     * example, "C2.Android.avc.decoder" lowercases to start with "c2.android.", so it counts as
     * software.
     */
    fun isSoftwareDecoder(name: String?): Boolean {
        val n = name?.lowercase() ?: return false
        return n.startsWith("omx.google.") ||
                n.startsWith("c2.android.") ||
                n.startsWith("c2.google.") ||
                n.contains(".sw.") ||
                n.contains("ffmpeg")
    }

    /**
     * onSurface only ever raises maxOnOneSurface. sawAffectedDecoder latches true here and is
     * never cleared by this class.
     */
    fun noteDecoderInit(name: String?, onSurface: Int) {
        decoderInits++
        val sw = isSoftwareDecoder(name)
        if (sw) softwareInits++
        lastDecoder = name
        lastDecoderSoftware = sw
        if (MediaTekHandles.isAffectedDecoder(name)) sawAffectedDecoder = true
        if (onSurface > maxOnOneSurface) maxOnOneSurface = onSurface
    }

    fun noteCodecError() {
        codecErrors++
    }

    /**
     * Raises both peaks when the live count passes them. decodersPeak never goes down, while
     * peakSinceMark falls back to the live count at markPeak.
     */
    fun noteDecoderOpened() {
        decodersNow++
        if (decodersNow > decodersPeak) decodersPeak = decodersNow
        if (decodersNow > peakSinceMark) peakSinceMark = decodersNow
    }

    fun markPeak() {
        peakSinceMark = decodersNow
    }

    fun decoderCountsLine(): String =
            "live=" + decodersNow + " peak=" + decodersPeak + " mark=" + peakSinceMark

    /**
     * Ignores a zero or negative n and floors the count at zero. For example, closing 3 with 1
     * live gives 0, not -2.
     */
    fun noteDecodersClosed(n: Int = 1) {
        if (n <= 0) return
        decodersNow = (decodersNow - n).coerceAtLeast(0)
    }

    fun noteSurfaceView(created: Boolean) {
        if (created) surfaceViewsCreated++ else surfaceViewsDestroyed++
    }

    fun noteSurface(created: Boolean) {
        if (created) surfacesCreated++ else surfacesDestroyed++
    }

    /**
     * refreshMaxMs keeps the longest duration seen. The default 0 adds to the count without moving
     * the max.
     */
    fun noteRefresh(tookMs: Long = 0L) {
        refreshes++
        if (tookMs > refreshMaxMs) refreshMaxMs = tookMs
    }

    /**
     * Each text field has its own clip limit: 64 characters for a switch, 48 for a start and 24
     * for the mpv mode.
     */
    fun noteEngineSwitch(token: String) {
        engineSwitches++
        lastSwitch = clip(token, 64)
    }

    fun noteEngineStart(token: String) {
        engineStarts++
        lastStart = clip(token, 48)
    }

    fun noteMpvDecode(hwdecCurrent: String) {
        mpvDecode = clip(hwdecCurrent, 24)
    }

    /**
     * Only these four counters decide emptiness. Errors, refreshes or surfaces recorded on their
     * own still read as empty, and snapshotWith then returns an empty map.
     */
    val isEmpty: Boolean
        get() = decoderInits == 0 &&
                surfaceViewsCreated == 0 &&
                engineSwitches == 0 &&
                engineStarts == 0

    /**
     * Keys dec, n, sw, max, sv, sf and ref always appear. soc, aff, err, rms, eng, st, mpv and
     * peak appear only when set or nonzero. For example, soc "ab cd" with affected true starts the
     * line with "soc=ab_cd aff=1 ".
     */
    fun compact(soc: String? = null, affected: Boolean? = null): String {
        val sb = StringBuilder()
        if (!soc.isNullOrBlank()) sb.append("soc=").append(clip(soc, 16)).append(' ')
        if (affected != null) sb.append("aff=").append(if (affected) 1 else 0).append(' ')
        sb.append("dec=").append(decoderLabel())
        sb.append(" n=").append(decoderInits)
        sb.append(" sw=").append(softwareInits)
        if (codecErrors > 0) sb.append(" err=").append(codecErrors)
        sb.append(" max=").append(maxOnOneSurface)
        sb.append(" sv=").append(surfaceViewsCreated).append('/').append(surfaceViewsDestroyed)
        sb.append(" sf=").append(surfacesCreated).append('/').append(surfacesDestroyed)
        sb.append(" ref=").append(refreshes)
        if (refreshes > 0) sb.append(" rms=").append(refreshMaxMs)
        if (engineSwitches > 0) {
            sb.append(" eng=").append(engineSwitches)
            val switch = lastSwitch
            if (switch != null) sb.append(':').append(switch)
        }
        if (engineStarts > 0) {
            sb.append(" st=").append(engineStarts)
            val start = lastStart
            if (start != null) sb.append(':').append(start)
        }
        val mpv = mpvDecode
        if (mpv != null) sb.append(" mpv=").append(mpv)
        if (decodersPeak > 0) sb.append(" peak=").append(decodersPeak)
        return sb.toString()
    }

    fun snapshotWith(
            soc: () -> String?,
            affected: () -> Boolean
    ): Map<String, Any> {
        // The soc and affected lambdas run only when there is data to report.
        if (isEmpty) return emptyMap()
        return mapOf(DIAG_KEY to compact(soc(), affected()))
    }

    fun summary(soc: String?, affected: Boolean): Map<String, Any> = mapOf(
            "line" to compact(soc, affected),
            "errors" to codecErrors,
            "sw" to softwareInits,
            "refreshes" to refreshes,
            "switches" to engineSwitches,
            "affected" to affected,
    )

    /**
     * Returns an empty string until a decoder has initialised, so callers can always append it to
     * error text.
     */
    fun errorSuffix(): String {
        if (decoderInits == 0) return ""
        return " [dec=" + decoderLabel() +
                " n=" + decoderInits +
                " max=" + maxOnOneSurface +
                " ref=" + refreshes + "]"
    }

    /**
     * Shows "-" when no decoder is recorded. Otherwise it clips the name to 40 characters and tags
     * it /sw or /hw from the last init.
     */
    private fun decoderLabel(): String {
        val n = lastDecoder ?: return "-"
        return clip(n, 40) + if (lastDecoderSoftware) "/sw" else "/hw"
    }

    protected fun clip(s: String, max: Int): String {
        // Each run of whitespace becomes a single underscore before truncating, so "a  b" becomes
        // "a_b". The max counts UTF-16 chars.
        val out = s.replace(Regex("\\s+"), "_")
        return if (out.length <= max) out else out.substring(0, max)
    }

    companion object {
        const val DIAG_KEY = "decoder_diag"
    }
}
