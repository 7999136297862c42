/*
 * Unit tests of pure rules. They check which trailer previews TrailerPreview.create accepts and
 * how it trims them, and how TrackPreferences survive a round trip through their three persisted
 * strings and normalise language tags. They also check when ResumePoint.capture yields a point,
 * and DesignChoice's canonical name. Each check calls the factories directly, with no test runner
 * or Android environment.
 */
package com.privotor.alpha

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    /**
     * The defaults form an accepted preview, as the first check shows, so each rejected call below
     * varies a single argument and its null result points at that argument alone.
     */
    private fun trailer(kind: String = "direct", url: String = "https://media.example.org/t.m3u8", title: String = "T", attribution: String = "A", license: String = "https://media.example.org/l") =
        TrailerPreview.create(kind, url, title, attribution, license)

    @Test
    fun trailerAcceptsOnlyDirectHttpsPreviewsWithTitleAndAttribution() {
        // An over-long title is cut rather than rejected: 300 characters in, 200 out.
        assertEquals(200, trailer(title = "x".repeat(300))!!.title.length)
        // Each is rejected: a kind other than direct, a blank title, an empty attribution, plain
        // http for the stream or the licence link, user info, a fragment, an empty host, a URL
        // over 4096 characters and a host with a space.
        listOf(
            trailer(kind = "embed"), trailer(title = " "), trailer(attribution = ""),
            trailer(url = "http://media.example.org/t.m3u8"), trailer(license = "http://media.example.org/l"),
            trailer(url = "https://user@media.example.org/t"), trailer(url = "https://media.example.org/t#x"),
            trailer(url = "https:///t"), trailer(url = "https://media.example.org/" + "a".repeat(4096)), trailer(url = "https://bad host/ x"),
        ).forEach { assertNull(it) }
    }

    @Test
    fun trackPreferencesRestoreWhatIsPersistedAndFallBackToAuto() {
        val chosen = TrackPreferences.restore(null, null, null).withAudio("en").withSubtitle("de")
        // Restoring from the persisted audio language, mode name and subtitle language must give
        // back an equal object.
        assertEquals(chosen, TrackPreferences.restore(chosen.audioLanguage, chosen.subtitleMode.name, chosen.subtitleLanguage))
        assertEquals(TrackPreferences.SubtitleMode.LANGUAGE, chosen.subtitleMode)
        val off = chosen.copy(subtitleMode = TrackPreferences.SubtitleMode.OFF, subtitleLanguage = null)
        assertEquals(off, TrackPreferences.restore(off.audioLanguage, off.subtitleMode.name, off.subtitleLanguage))
        // LANGUAGE with a blank language, or a mode name that is no enum constant, falls back to
        // AUTO instead of failing.
        assertEquals(TrackPreferences.SubtitleMode.AUTO, TrackPreferences.restore(null, "LANGUAGE", " ").subtitleMode)
        assertEquals(TrackPreferences.SubtitleMode.AUTO, TrackPreferences.restore(null, "SOMETIMES", "de").subtitleMode)
        // "und" counts as no language, so choosing it resets subtitles to AUTO rather than
        // LANGUAGE.
        assertEquals(TrackPreferences.SubtitleMode.AUTO, chosen.withSubtitle("und").subtitleMode)
        // Tags are normalised, with the underscore becoming a hyphen and the region upper-cased.
        assertEquals("pt-BR", TrackPreferences.language("pt_br"))
        assertNull(TrackPreferences.language("und"))
    }

    @Test
    fun resumePointsOnlyForSeekableMediaWithDuration() {
        // A 1,000 ms position in a 5,000 ms seekable, non-live title gives a point, while live,
        // unseekable or zero-duration media give none.
        assertNotNull(ResumePoint.capture(1_000, 5_000, live = false, seekable = true))
        assertNull(ResumePoint.capture(1_000, 5_000, live = true, seekable = true))
        assertNull(ResumePoint.capture(1_000, 5_000, live = false, seekable = false))
        assertNull(ResumePoint.capture(1_000, 0, live = false, seekable = true))
        assertEquals("glassy", DesignChoice.canonical("neon"))
    }
}
