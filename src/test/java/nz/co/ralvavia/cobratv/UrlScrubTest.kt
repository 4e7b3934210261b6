/*
 * Pins what UrlScrub.text does to URLs inside log text. It drops user info and fragments and masks
 * query values and most path segments. It keeps loopback URLs, local schemes and surrounding
 * punctuation, and prints a null input as "null".
 */
package nz.co.ralvavia.cobratv

import org.junit.Assert.assertEquals
import org.junit.Test

class UrlScrubTest {
    @Test
    fun masksUserInfoQueryValuesAndFragment() {
        // User info and the fragment are dropped. Under live, each segment after the kind is
        // masked, and the last one is removed.
        assertEquals("http://host:8080/live/***/***?token=***", UrlScrub.text("http://u:p@host:8080/live/u/p/1.ts?token=x#f"))
    }

    @Test
    fun pathsKeepOnlyTheirKind() {
        assertEquals("http://h.example/movie/***/***", UrlScrub.text("http://h.example/movie/user/pass/9.mkv"))
        // A path whose first segment is not a known kind is masked whole.
        assertEquals("http://h.example/***", UrlScrub.text("http://h.example/secret/a/b"))
        // A query parameter with an empty name is masked entirely; a named one keeps its name.
        assertEquals("https://h.example/***?***&a=***", UrlScrub.text("https://h.example/x?=1&a=2"))
    }

    @Test
    fun loopbackRelayKeepsItsPath() {
        assertEquals("http://127.0.0.1:4321/feed.ts", UrlScrub.text("http://127.0.0.1:4321/feed.ts"))
    }

    @Test
    fun localSchemesPassUnchanged() {
        assertEquals("file:///sdcard/a b", UrlScrub.text("file:///sdcard/a b"))
    }

    @Test
    fun trailingPunctuationStaysOutside() {
        assertEquals("(at http://h.example/***).", UrlScrub.text("(at http://h.example/p/q.ts)."))
    }

    @Test
    fun textWithoutUrlIsUnchanged() {
        assertEquals("no url here: 42", UrlScrub.text("no url here: 42"))
        assertEquals("null", UrlScrub.text(null))
    }
}
