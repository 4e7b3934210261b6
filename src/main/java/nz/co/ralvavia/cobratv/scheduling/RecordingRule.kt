/*
 * Holds one recurring recording rule and converts it between the data class, a string-keyed map
 * and a JSONObject. toJson builds its object from toMap, while fromJson turns the JSONObject into
 * a map and passes it to fromMap, which coerces loosely typed values and validates them. Parsing
 * reports any rejected or unreadable input as null rather than throwing, so callers must treat
 * null as "no rule".
 */
package nz.co.ralvavia.cobratv.scheduling

import org.json.JSONObject

/**
 * A recurring recording rule with map/JSON round-trip helpers.
 *
 * Parsing rejects rules with an empty `ruleId`, a blank `url`, a `startMinute`
 * outside `[0,1440)`, a `durationMs` outside `[1, MAX_DURATION_MS]` or a
 * `daysMask` outside `[1,127]`. `padBefore`/`padAfter` are clamped to
 * `[0,60]`, `keepLast` floors at 0 and defaults to [DEFAULT_KEEP_LAST],
 * `lastStartMs`/`createdAtMs` floor at 0. `ruleId` is trimmed;
 * `channelId`/`playlistId` default to `""`.
 */
data class RecordingRule(
    val ruleId: String,
    val name: String,
    val channelName: String,
    val url: String,
    val channelId: String,
    val playlistId: String,
    val isAdult: Boolean,
    val startMinute: Int,
    val durationMs: Long,
    val daysMask: Int,
    val padBefore: Int,
    val padAfter: Int,
    val keepLast: Int,
    val enabled: Boolean,
    val lastStartMs: Long,
    val createdAtMs: Long,
) {
    /**
     * Keys match the names fromMap reads back, so toMap followed by fromMap reproduces a valid
     * rule; renaming a key here without changing fromMap would silently default that field.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "ruleId" to ruleId,
        "name" to name,
        "channelName" to channelName,
        "url" to url,
        "channelId" to channelId,
        "playlistId" to playlistId,
        "isAdult" to isAdult,
        "startMinute" to startMinute,
        "durationMs" to durationMs,
        "daysMask" to daysMask,
        "padBefore" to padBefore,
        "padAfter" to padAfter,
        "keepLast" to keepLast,
        "enabled" to enabled,
        "lastStartMs" to lastStartMs,
        "createdAtMs" to createdAtMs,
    )

    fun toJson(): JSONObject = JSONObject().apply {
        // Each value is a String, Boolean, Int or Long, which JSONObject.put accepts directly.
        for ((k, v) in toMap()) put(k, v)
    }

    companion object {
        /**
         * Applied only when keepLast is absent or unreadable; an explicit 0 stays 0.
         */
        const val DEFAULT_KEEP_LAST = 7

        /** 6 h hard cap on a single recording. */
        const val MAX_DURATION_MS = 6L * 60 * 60 * 1000

        /**
         * JSONObject.NULL is mapped to null so the helpers treat it like a missing key, instead of
         * mapString returning the text "null".
         */
        fun fromJson(o: JSONObject): RecordingRule? = try {
            fromMap(o.keys().asSequence().associateWith { k ->
                if (o.isNull(k)) null else o.opt(k)
            })
        } catch (_: Throwable) {
            // Exceptions from reading keys or from fromMap all become null.
            null
        }

        private fun mapString(m: Map<*, *>, key: String): String = m[key]?.toString() ?: ""

        /**
         * Numbers are truncated by toLong, e.g. 90.7 gives 90; strings are trimmed so " 90 "
         * parses, but "90.5" gives null.
         */
        private fun mapLong(m: Map<*, *>, key: String): Long? = when (val v = m[key]) {
            is Number -> v.toLong()
            is String -> v.trim().toLongOrNull()
            else -> null
        }

        /**
         * Out-of-range values give null instead of wrapping, e.g. 3000000000 yields null, which
         * makes fromMap reject a required field.
         */
        private fun mapInt(m: Map<*, *>, key: String): Int? =
            mapLong(m, key)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt()

        /**
         * `Boolean` values as-is, numbers as non-zero, non-blank strings as
         * case-insensitive `"true"`; anything else yields [default].
         */
        private fun mapBool(m: Map<*, *>, key: String, default: Boolean): Boolean = when (val v = m[key]) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> if (v.isBlank()) default else v.trim().equals("true", ignoreCase = true)
            else -> default
        }

        fun fromMap(m: Map<*, *>): RecordingRule? {
            val ruleId = mapString(m, "ruleId").trim()
            val url = mapString(m, "url")
            // Required numeric fields return null before the string checks run.
            val startMinute = mapInt(m, "startMinute") ?: return null
            val durationMs = mapLong(m, "durationMs") ?: return null
            val daysMask = mapInt(m, "daysMask") ?: return null
            // ruleId was trimmed, but url is only blank-checked and keeps surrounding whitespace.
            if (ruleId.isEmpty() || url.isBlank()) return null
            // Minutes after local midnight, so 1200 means 20:00.
            if (startMinute !in 0..1439) return null
            if (durationMs !in 1..MAX_DURATION_MS) return null
            // One bit per weekday, so 0x7F selects all seven days and 0 could never fire.
            if (daysMask !in 1..0x7F) return null
            // name falls back to channelName, then to "Recording", when blank.
            return RecordingRule(
                ruleId = ruleId,
                name = mapString(m, "name").ifBlank { mapString(m, "channelName").ifBlank { "Recording" } },
                channelName = mapString(m, "channelName"),
                url = url,
                channelId = mapString(m, "channelId"),
                playlistId = mapString(m, "playlistId"),
                isAdult = mapBool(m, "isAdult", false),
                startMinute = startMinute,
                durationMs = durationMs,
                daysMask = daysMask,
                padBefore = (mapInt(m, "padBefore") ?: 0).coerceIn(0, 60),
                padAfter = (mapInt(m, "padAfter") ?: 0).coerceIn(0, 60),
                keepLast = (mapInt(m, "keepLast") ?: DEFAULT_KEEP_LAST).coerceAtLeast(0),
                enabled = mapBool(m, "enabled", true),
                lastStartMs = (mapLong(m, "lastStartMs") ?: 0L).coerceAtLeast(0L),
                createdAtMs = (mapLong(m, "createdAtMs") ?: 0L).coerceAtLeast(0L),
            )
        }
    }
}
