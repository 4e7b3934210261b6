package nz.co.ralvavia.cobratv.exoplayer

/**
 * Checks and switches for the MediaTek-class surface workaround (headroom cap + reload refresh),
 * with debug system properties ([OVERRIDE_PROP], [RELOAD_REFRESH_PROP]) as overrides.
 */
internal object MediaTekHandles {
    /** Cap used on an affected device when the override is 0. */
    const val DEFAULT_CAP = 3
    const val OVERRIDE_PROP = "debug.cobratv.surfacecap"
    const val RELOAD_REFRESH_PROP = "debug.cobratv.reloadrefresh"

    /** SoC id patterns, matched on the trimmed, lower-cased id. */
    private val MEDIATEK_TV = Regex("""^mt[59]\d{3}.*""") // mt5xxx + mt9xxx TVs
    /**
     * matches() needs the whole id to match, which is why each pattern ends in .*.
     */
    private val MSTAR = Regex("""^(m\d{4}|msd\d).*""") // m + four digits, or msd + digit
    fun isAffectedSoc(ids: List<String?>): Boolean = ids.any { socIdMatches(it) }

    /** True for a SoC id that looks like a MediaTek TV or MStar chip. */
    fun socIdMatches(raw: String?): Boolean {
        val id = raw?.trim()?.lowercase() ?: return false
        if (id.isEmpty()) return false
        // Besides the patterns, an id starting with "mi3" or containing "mstar" anywhere also
        // counts.
        return MEDIATEK_TV.matches(id) || MSTAR.matches(id) || id.startsWith("mi3") || id.contains("mstar")
    }

    /** Reload refresh is on only when the property is 1. */
    fun reloadRefreshOn(prop: Int): Boolean {
        // Any other value, including 2 or a negative one, leaves it off.
        return prop == 1
    }

    /**
     * Headroom cap: a positive override is used as is, 0 gives [DEFAULT_CAP] on an affected device
     * (else 0), a negative override turns the cap off.
     */
    fun capFor(affected: Boolean, override: Int): Int {
        // A negative override turns the cap off even on an affected device. For example, -1 gives
        // 0.
        if (override < 0) return 0
        if (override > 0) return override
        // With an override of 0, an affected device gets 3 and any other device gets 0.
        return if (affected) DEFAULT_CAP else 0
    }

    /** Affected only on a TV whose SoC or decoder matches. */
    fun isAffected(tv: Boolean, socHit: Boolean, decoderHit: Boolean): Boolean = tv && (socHit || decoderHit)

    /** True for MStar OMX decoder names. */
    fun isAffectedDecoder(name: String?): Boolean {
        val n = name?.trim()?.lowercase() ?: return false
        // The name is lower-cased first, so the prefixes match in any case.
        return n.startsWith("omx.ms.") || n.startsWith("omx.mstar.")
    }
}
