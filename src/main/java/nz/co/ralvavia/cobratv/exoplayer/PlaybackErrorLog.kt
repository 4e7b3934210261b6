package nz.co.ralvavia.cobratv.exoplayer

import nz.co.ralvavia.cobratv.UrlScrub

/**
 * The playback layer's last failure, kept for diagnostics: "<ExoPlayer error code name>: <cause
 * message>" with URLs scrubbed, followed by [CobraHandles.errorSuffix], plus the kind of stream
 * that was open, the time and a running count.
 */
internal object PlaybackErrorLog {
    /** Upper bound on the stored error line's length. */
    internal const val MAX_CHARS = 300

    @Volatile var lastError: String? = null
        private set

    @Volatile var lastErrorAt: Long = 0L
        private set

    @Volatile private var errorCount: Int = 0

    @Volatile private var openKind: String? = null

    fun getErrorCount(): Int = errorCount

    fun noteOpen(url: String?) { openKind = kindOf(url) }

    fun record(codeName: String, message: String?) {
        val cause = message ?: ""
        // An empty cause turns "CODE: " into "CODE". trimEnd removes every trailing colon.
        val text = "$codeName: $cause".trim().trimEnd(':').trim()
        // If errorSuffix throws, the suffix is empty, so record never fails because of it.
        lastError = compose(text, runCatching { CobraHandles.errorSuffix() }.getOrDefault(""))
        // The kind comes from the most recent noteOpen, which may be a stream opened before the
        // failing one.
        lastErrorKind = openKind
        lastErrorAt = System.currentTimeMillis()
        errorCount += 1
    }

    internal fun compose(text: String, tail: String): String {
        // The tail is kept first and the text fills the rest. A 50-char tail leaves 250 chars for
        // the text. A tail of 300 or more leaves no text at all.
        val t = tail.take(MAX_CHARS)
        // Scrubbing runs before the cut, so the length limit applies to the scrubbed text.
        return scrub(text).take(MAX_CHARS - t.length) + t
    }

    fun clear() {
        lastError = null
        // openKind is left as it is, so the kind of the stream still open carries over to the next
        // record.
        lastErrorKind = null
        lastErrorAt = 0L
        errorCount = 0
    }

    /** The stream kind that was open when the last error was recorded — a kind, never a URL. */
    @Volatile var lastErrorKind: String? = null
        private set

    /** Diagnostics map: {last_error, last_error_kind, last_error_count, last_error_ago_s}. The age
     * is computed at read time. */
    fun snapshot(): Map<String, Any?> = mapOf(
        "last_error" to (lastError ?: ""),
        "last_error_kind" to lastErrorKind,
        "last_error_count" to errorCount,
        "last_error_ago_s" to (System.currentTimeMillis() - lastErrorAt) / 1000,
    )

    /** Classify a stream URL by content kind, never returning any part of it: ".m3u8" anywhere =
     * HLS; otherwise the first path segment after the host when it is series | live | timeshift |
     * movie; anything else = other. */
    private fun kindOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        // ".m3u8" is matched anywhere in the URL, query included, before the path is looked at.
        if (".m3u8" in url) return "hls"
        val realm = url.substringAfter("://", "").substringAfter('/', "")
            .substringBefore('/').lowercase()
        return when (realm) {
            "series", "live", "timeshift", "movie" -> realm
            else -> "other"
        }
    }

    private fun scrub(text: String): String = UrlScrub.text(text)
}
