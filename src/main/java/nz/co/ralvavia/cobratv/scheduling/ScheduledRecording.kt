/*
 * Holds one scheduled recording and converts it to and from JSON and a map; fromJson is the only
 * path back from JSON, and it returns null rather than throwing on bad input.
 */
package nz.co.ralvavia.cobratv.scheduling

import org.json.JSONObject

/**
 * A scheduled (future) recording of one programme on one channel.
 *
 * Persisted as JSON.
 */
data class ScheduledRecording(
    val id: Int,
    val title: String,
    val url: String,
    val startAtMs: Long,
    val durationMs: Long,
    val channelId: String = "",
    val playlistId: String = "",
    /** Non-empty for rule-generated episodes; identifies the rule they belong to. */
    val ruleId: String = "",
    /** Written to JSON only when > 0. */
    val episodeStartMs: Long = 0L,
) {
    /**
     * Derived and never serialised: start 1000 with duration 500 ends at 1500.
     */
    val endAtMs: Long get() = startAtMs + durationMs

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("title", title)
        put("url", url)
        put("startAtMs", startAtMs)
        put("durationMs", durationMs)
        put("channelId", channelId)
        put("playlistId", playlistId)
        put("ruleId", ruleId)
        // Zero or negative values are left out, and fromJson's optLong default turns a missing key
        // back into 0, so a negative value reads back as 0.
        if (episodeStartMs > 0) put("episodeStartMs", episodeStartMs)
    }

    /** Map form of the recording (without [episodeStartMs]). */
    fun toMap(): Map<String, Any> = mapOf(
        "id" to id,
        "title" to title,
        "url" to url,
        "startAtMs" to startAtMs,
        "durationMs" to durationMs,
        "channelId" to channelId,
        "playlistId" to playlistId,
        "ruleId" to ruleId,
    )

    companion object {
        // id, url, startAtMs and durationMs are required: a missing or unconvertible one makes the
        // getters throw, and runCatching turns that into null.
        fun fromJson(o: JSONObject): ScheduledRecording? = runCatching {
            ScheduledRecording(
                id = o.getInt("id"),
                title = o.optString("title", "Recording"),
                url = o.getString("url"),
                startAtMs = o.getLong("startAtMs"),
                durationMs = o.getLong("durationMs"),
                channelId = o.optString("channelId", ""),
                playlistId = o.optString("playlistId", ""),
                ruleId = o.optString("ruleId", ""),
                episodeStartMs = o.optLong("episodeStartMs", 0L),
            )
        }.getOrNull()
    }
}
