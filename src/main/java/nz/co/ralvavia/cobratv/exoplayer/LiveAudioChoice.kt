package nz.co.ralvavia.cobratv.exoplayer

import java.util.Locale

/**
 * Live channels: choose the audio slot Media3 should start from.
 *
 * The inputs are the player's audio slots, the app language, the slot the previous zap was on
 * (matched by its provider id where present, else by closeness), and the slots that already
 * failed. Pure functions, no Media3 types.
 */
object LiveAudioChoice {

    /**
     * UNSUPPORTED slots are never picked; EXCEEDS slots stay eligible but rank after every HANDLED
     * one.
     */
    enum class Support { HANDLED, EXCEEDS, UNSUPPORTED }

    /** One audio slot. */
    data class Candidate(
        val key: String,
        val language: String?,
        val label: String?,
        val mime: String?,
        val channels: Int,
        val support: Support,
        val fid: String? = null,
    )

    /**
     * What the previous zap was listening to, or null when there is none.
     * [fid] is the provider's own id for the slot; when it is absent, closeness decides.
     * [nth] is the 1-based twin ordinal: slots with identical language, codec and channel count
     * are told apart by their order in the slot list.
     */
    data class Wish(
        val language: String?,
        val mime: String?,
        val channels: Int,
        val label: String?,
        val fid: String? = null,
        val nth: Int = 0,
    )

    /** Stable identifier for a slot across a rebuild. */
    fun key(id: String?, mime: String?, language: String?): String =
        "${id.orEmpty()}|${mime.orEmpty()}|${language.orEmpty()}"

    /**
     * Index of the best slot to start on, or -1 when no usable slot exists. Unsupported slots
     * and slots in [failed] are skipped. Order of preference: fully handled before exceeding;
     * closeness to [wish]; the twin the last zap sat on; the app language; an original slot
     * (`mul`/`org`/`ori`/`orig`/`qaa` language or an `orig`/`oryg`/`VO`/`OV`/`VOS`/`OmU`
     * label); then original order.
     */
    fun pick(
        cands: List<Candidate>,
        appLanguage: String?,
        wish: Wish?,
        failed: Set<String> = emptySet(),
    ): Int {
        val app = normalizeLanguage(appLanguage)
        val twins = twinOrdinals(cands)
        var bestIndex = -1
        // Stays null until the first usable slot, so -1 comes back when every slot is unsupported
        // or failed.
        var bestRank: IntArray? = null
        cands.forEachIndexed { i, c ->
            if (c.support == Support.UNSUPPORTED || c.key in failed) return@forEachIndexed
            val rank = intArrayOf(
                if (c.support == Support.HANDLED) 0 else 1,
                wishRank(c, wish),
                wishTwinRank(c, twins[i], wish),
                if (app == null || normalizeLanguage(c.language) != app) 1 else 0,
                if (isOriginal(c.language, c.label)) 0 else 1,
                // Array-order tiebreak settles twins (identical on every other axis) by list position.
                i,
            )
            val best = bestRank
            // The index sits last in the rank, so two ranks never tie and the earliest slot wins
            // among equals.
            if (best == null || compare(rank, best) < 0) {
                bestRank = rank
                bestIndex = i
            }
        }
        return bestIndex
    }

    // 0 = same slot (or same language+codec+channels with a matching or no wished label),
    // 1 = same language+codec+channels but another label, 2 = channel count differs,
    // 3 = codec differs, 4 = language differs.
    internal fun wishRank(c: Candidate, wish: Wish?): Int {
        // With no wish every slot scores 0, so this axis settles nothing.
        wish ?: return 0
        if (normalizeLanguage(c.language) != normalizeLanguage(wish.language)) return 4
        // A null wished mime ranks every same-language slot 3, level with a real codec mismatch.
        if (wish.mime == null || !c.mime.equals(wish.mime, ignoreCase = true)) return 3
        // A provider-id match counts as the same slot even if channel count or label changed.
        if (samePid(c, wish)) return 0
        // A wished channel count of 0 or less means unknown and skips this check.
        if (wish.channels > 0 && c.channels != wish.channels) return 2
        val label = wish.label
        val sameLabel = label.isNullOrBlank() || c.label?.trim().equals(label.trim(), ignoreCase = true)
        return if (sameLabel) 0 else 1
    }

    // Twins share language, codec and channel count, so between two of them this axis
    // separates them by provider id, else by twin ordinal.
    internal fun wishTwinRank(c: Candidate, twin: Int, wish: Wish?): Int {
        // Only slots that already match language and codec are split here; the rest all score 0.
        if (wish == null || wishRank(c, wish) > 2) return 0
        return when {
            samePid(c, wish) -> 0
            // nth 0 means no ordinal was recorded, so only a provider id can place the slot first.
            wish.nth > 0 && twin == wish.nth -> 1
            else -> 2
        }
    }

    /**
     * A missing or empty wished id never matches, even a slot whose id is also null.
     */
    private fun samePid(c: Candidate, wish: Wish): Boolean =
        !wish.fid.isNullOrEmpty() && c.fid == wish.fid

    /**
     * 1-based ordinal per slot among slots that share language, codec and channel count.
     */
    fun twinOrdinals(cands: List<Candidate>): IntArray {
        val seen = HashMap<String, Int>()
        return IntArray(cands.size) { i ->
            val c = cands[i]
            // For example, "eng" and "en" AAC stereo slots share a key and get ordinals 1 and 2.
            // Negative channel counts group with 0.
            val key = "${normalizeLanguage(c.language).orEmpty()}|${c.mime.orEmpty().lowercase()}" +
                "|${c.channels.coerceAtLeast(0)}"
            val ordinal = (seen[key] ?: 0) + 1
            seen[key] = ordinal
            ordinal
        }
    }

    /** Untranslated in any spelling providers use: `mul`, `orig`, or a label saying so. */
    internal fun isOriginal(language: String?, label: String?): Boolean {
        when (language?.trim()?.lowercase()) {
            "mul", "org", "orig", "qaa", "ori" -> return true
        }
        if (label != null) {
            val l = label.trim().lowercase()
            // "orig" and "oryg" match anywhere in the label; the short forms only as the whole
            // label.
            if (l.contains("orig") || l.contains("oryg") || l == "vo" || l == "ov" || l == "vos" || l == "omu")
                return true
        }
        return false
    }

    /**
     * Bibliographic 639-2 codes; Locale's three-letter codes are the terminology forms, so these
     * are looked up first.
     */
    private val BIBLIOGRAPHIC = mapOf(
        "alb" to "sq", "arm" to "hy", "baq" to "eu", "bur" to "my", "chi" to "zh",
        "cze" to "cs", "dut" to "nl", "fre" to "fr", "geo" to "ka", "ger" to "de",
        "gre" to "el", "ice" to "is", "mac" to "mk", "mao" to "mi", "may" to "ms",
        "per" to "fa", "rum" to "ro", "slo" to "sk", "tib" to "bo", "wel" to "cy",
    )

    /**
     * Built on first use; locales that throw or have no three-letter code are left out.
     */
    private val iso3To2: Map<String, String> by lazy {
        Locale.getISOLanguages().mapNotNull { iso2 ->
            runCatching { Locale.forLanguageTag(iso2).isO3Language }
                .getOrNull()?.takeIf { it.isNotEmpty() }?.let { it to iso2 }
        }.toMap()
    }

    /** ISO 639-2 codes to their 639-1 form, script and region stripped. Null for absent/`und`. */
    fun normalizeLanguage(code: String?): String? {
        // "en_US" becomes "en", "zh-Hans-CN" becomes "zh", "deu" becomes "de".
        val lower = code?.trim()?.lowercase()?.replace('_', '-')?.substringBefore('-')
        // "und" counts as no language, so it never matches the app language.
        if (lower.isNullOrEmpty() || lower == "und") return null
        if (lower.length == 3) {
            BIBLIOGRAPHIC[lower]?.let { return it }
            iso3To2[lower]?.let { return it }
        }
        return lower
    }

    /**
     * Whether an audio output failure blames the chosen track: true only when the sink was fed
     * an encoded audio mime directly (anything under `audio/` other than `audio/raw`).
     */
    fun outputFailureBlamesTrack(sinkInputMime: String?): Boolean {
        val mime = sinkInputMime?.trim()?.lowercase()
        return !mime.isNullOrEmpty() && mime.startsWith("audio/") && mime != "audio/raw"
    }

    /**
     * Lexicographic; both arrays must be the same length.
     */
    private fun compare(a: IntArray, b: IntArray): Int {
        for (i in a.indices) if (a[i] != b[i]) return a[i].compareTo(b[i])
        return 0
    }
}
