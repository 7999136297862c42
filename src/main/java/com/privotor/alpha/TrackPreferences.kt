package com.privotor.alpha

import java.util.Locale

/** The audio language and subtitle choice that PlaybackTracks keeps per profile. */
data class TrackPreferences(
    val audioLanguage: String?,
    val subtitleMode: SubtitleMode,
    val subtitleLanguage: String?,
) {
    enum class SubtitleMode { OFF, AUTO, LANGUAGE }

    fun withAudio(language: String?) = copy(audioLanguage = language(language))

    /** A subtitle language selects LANGUAGE; none selects AUTO. */
    fun withSubtitle(language: String?): TrackPreferences {
        val tag = language(language)
        return copy(subtitleMode = if (tag == null) SubtitleMode.AUTO else SubtitleMode.LANGUAGE, subtitleLanguage = tag)
    }

    companion object {
        /** Rebuilds what PlaybackTracks stored; an unknown mode, or LANGUAGE without a language, gives AUTO. */
        fun restore(audio: String?, mode: String?, language: String?): TrackPreferences {
            val subtitle = language(language)
            val stored = SubtitleMode.values().firstOrNull { it.name == mode } ?: SubtitleMode.AUTO
            val subtitleMode = if (stored == SubtitleMode.LANGUAGE && subtitle == null) SubtitleMode.AUTO else stored
            return TrackPreferences(language(audio), subtitleMode, subtitle)
        }

        /** A normalised language tag, or null for null, blank or undetermined ("und") values. */
        fun language(value: String?): String? {
            if (value.isNullOrBlank()) return null
            return Locale.forLanguageTag(value.trim().replace('_', '-')).toLanguageTag().takeIf { it != "und" }
        }
    }
}
