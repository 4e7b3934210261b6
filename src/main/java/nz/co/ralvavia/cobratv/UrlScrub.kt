package nz.co.ralvavia.cobratv

/**
 * Masks credentials and content identifiers in URLs found in log text.
 *
 * What survives is scheme, host and port where they look valid, and the
 * shape of the content path. User info, fragments and query values are
 * removed or replaced with `***`.
 */
object UrlScrub {
    /** Query keys whose names are kept; their values are always masked. */
    private val QUERY_KEY = Regex("""[A-Za-z_][A-Za-z0-9_.\-]*""")

    private val URL = Regex("""([A-Za-z][A-Za-z0-9+.\-]*)://([^\s"'<>]+)""")

    private val TRAILING = Regex("""[.,;:!?)\]}]+$""")

    private val HOST_PORT = Regex("""([A-Za-z0-9\-]+(\.[A-Za-z0-9\-]+)*|\[[0-9A-Fa-f:.]+])(:\d{1,5})?""")

    /** Schemes whose URLs are passed through unchanged. */
    private val LOCAL_SCHEMES = setOf(
        "file", "content", "jar", "asset", "android.resource",
        "org-dartlang-sdk", "org-dartlang-app", "dart", "package",
    )

    /** First path segments that are kept, with any further segments masked. */
    val KINDS =
        setOf("live", "movie", "series", "timeshift", "", "", "play")

    /** Names that are kept when they make up the whole path. */
    val SCRIPTS =
        setOf("", "", "", "", "", "")

    @JvmStatic
    fun text(input: String?): String {
        if (input == null) return "null"
        if ("://" !in input) return input
        return URL.replace(input) { m ->
            val scheme = m.groupValues[1]
            if (scheme.lowercase() in LOCAL_SCHEMES) return@replace m.value
            val tail = TRAILING.find(m.groupValues[2])?.value ?: ""
            scrubOne(scheme.lowercase(), m.groupValues[2].substring(0, m.groupValues[2].length - tail.length)) + tail
        }
    }

    private fun scrubOne(scheme: String, rest: String): String {
        // The authority ends at the earliest of these separators.
        val separators = charArrayOf('/', '?', '#')
        var end = rest.length
        for (i in 0 until 3) {
            val at = rest.indexOf(separators[i])
            if (at >= 0 && at < end) end = at
        }

        // user:password@host — keep only the host[:port].
        var hostport = rest.substring(0, end).substringAfterLast('@')
        if (hostport.isNotEmpty() && !HOST_PORT.matches(hostport)) hostport = "***"

        // The fragment is dropped entirely, the query is scrubbed separately.
        var rawQ = rest.substring(end)
        val hash = rawQ.indexOf('#')
        if (hash >= 0) rawQ = rawQ.substring(0, hash)
        val q = rawQ.indexOf('?')
        val pathPart = if (q >= 0) rawQ.substring(0, q) else rawQ
        val query = if (q >= 0) rawQ.substring(q + 1) else null

        val bare = hostport.substringBefore(':').lowercase()

        return "$scheme://$hostport${if (bare == "127.0.0.1" || bare.endsWith("localhost")) pathPart else path(pathPart)}${query(query)}"
    }

    private fun path(path: String): String {
        if (path.isEmpty() || path == "/") return path
        val parts = path.substring(1).split('/')
        val head = parts.first().lowercase()
        return when {
            head in KINDS -> if (parts.size > 1) "/$head/***/***" else "/$head"
            parts.size == 1 && head in SCRIPTS -> "/$head"
            else -> "/***"
        }
    }

    private fun query(query: String?): String {
        if (query.isNullOrEmpty()) return ""
        val parts = query.split('&').filter { it.isNotEmpty() }.map { p ->
            val eq = p.indexOf('=')
            val key = if (eq > 0) p.substring(0, eq) else null
            if (key != null && QUERY_KEY.matches(key)) "$key=***" else "***"
        }
        return "?" + parts.joinToString("&")
    }
}
