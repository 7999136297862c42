/*
 * Builds a panel of two buttons and a summary line for choosing audio and subtitle tracks on a
 * Media3 Player, and keeps a local track preference in SharedPreferences, with a separate store
 * for each profile scope. attach writes the stored preference into the player's track selection
 * parameters and registers this object as a listener. onTracksChanged and every dialog choice
 * redraw the panel through render. show opens a single-choice dialog: fixed mode rows come first,
 * then one row per track. A choice updates the preference, persists it and applies it to the
 * player. setProfile detaches the current player before switching stores, so the caller must call
 * attach again afterwards.
 */
package com.privotor.alpha

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import java.util.Locale

class PlaybackTracks(private val context: Context) : Player.Listener {
    /**
     * Starts on the shared store; setProfile replaces it, and persist writes to whichever store is
     * current at that moment.
     */
    private var settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Each of the three stored strings is null when its key is absent; TrackPreferences.restore
     * turns them into the preference used by attach, show and render.
     */
    private var preference = TrackPreferences.restore(
        settings.getString(AUDIO_PREFERENCE, null),
        settings.getString(SUBTITLE_MODE_PREFERENCE, null),
        settings.getString(SUBTITLE_LANGUAGE_PREFERENCE, null)
    )
    /**
     * Both buttons stay disabled until render finds a player (and, for audio, audio tracks).
     */
    private val audio = Button(context).apply {
        text = "Audio"
        isEnabled = false
    }
    private val subtitle = Button(context).apply {
        text = "Untertitel"
        isEnabled = false
    }
    private val summary = TextView(context).apply { setTextIsSelectable(false) }
    private var dialog: AlertDialog? = null
    private var player: Player? = null

    /**
     * Hidden until attach receives a non-null player; the two buttons share the row equally
     * through zero width and weight 1.
     */
    val view = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        visibility = android.view.View.GONE
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(audio, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(subtitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        addView(summary)
    }

    init {
        audio.setOnClickListener { show(C.TRACK_TYPE_AUDIO) }
        subtitle.setOnClickListener { show(C.TRACK_TYPE_TEXT) }
    }

    fun setProfile(scope: String) {
        // Detaching first removes the listener and hides the panel while the old player still sees
        // the old store, so a player attached later starts from the new profile's preference.
        attach(null)
        settings = context.getSharedPreferences(PROFILE_PREFERENCES_PREFIX + scope, Context.MODE_PRIVATE)
        preference = TrackPreferences.restore(
            settings.getString(AUDIO_PREFERENCE, null),
            settings.getString(SUBTITLE_MODE_PREFERENCE, null),
            settings.getString(SUBTITLE_LANGUAGE_PREFERENCE, null)
        )
    }

    fun attach(next: Player?) {
        // An open dialog's rows index the old player's tracks, so it is closed before switching.
        dialog?.dismiss()
        dialog = null
        player?.removeListener(this)
        player = next
        if (next != null) {
            // Clearing both override types drops manual picks from an earlier session. Audio is
            // always enabled, and text is disabled only in OFF mode. A preferred text language is
            // passed only in LANGUAGE mode, otherwise an empty list; for example AUTO with a
            // stored subtitleLanguage still sets no preferred text language.
            next.trackSelectionParameters = next.trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, preference.subtitleMode == TrackPreferences.SubtitleMode.OFF)
                .setPreferredAudioLanguages(*listOfNotNull(preference.audioLanguage).toTypedArray())
                .setPreferredTextLanguages(
                    *listOfNotNull(
                        preference.subtitleLanguage.takeIf { preference.subtitleMode == TrackPreferences.SubtitleMode.LANGUAGE }
                    ).toTypedArray()
                )
                .build()
            next.addListener(this)
        }
        view.visibility = if (next == null) android.view.View.GONE else android.view.View.VISIBLE
        render()
    }

    private fun entries(type: Int): List<Entry> {
        // With no player there are no entries. Each group expands to one Entry per track, so
        // groups of lengths 2 and 1 give three entries in currentTracks order.
        val current = player?.currentTracks ?: return emptyList()
        return current.groups.filter { it.type == type }
            .flatMap { group -> List(group.length) { index -> Entry(group, index) } }
    }

    private fun languageLabel(language: String?): String {
        val tag = TrackPreferences.language(language) ?: return "Sprache unbekannt"
        val name = Locale.forLanguageTag(tag).getDisplayName(Locale.GERMAN)
        // Falls back to the raw tag when the locale has no German display name.
        return name.ifBlank { tag }
    }

    private fun name(entry: Entry): String {
        val format = entry.format
        val labelParts = mutableListOf(languageLabel(format.language))
        // Control characters become spaces, and the label is trimmed, cut to 60 characters and
        // dropped when blank.
        format.label?.replace(Regex("[\\p{Cntrl}]"), " ")?.trim()?.take(MAX_TRACK_LABEL_LENGTH)
            ?.takeIf(String::isNotBlank)?.let(labelParts::add)
        if (format.channelCount > 0) {
            labelParts.add("${format.channelCount} Kanäle")
        }
        val codec = when (format.sampleMimeType) {
            MimeTypes.AUDIO_AAC -> "AAC"
            MimeTypes.AUDIO_AC3 -> "AC-3"
            MimeTypes.AUDIO_E_AC3 -> "E-AC-3"
            // JOC is shown as plain E-AC-3; distinct at the end removes repeated parts, such as a
            // label equal to the language name.
            MimeTypes.AUDIO_E_AC3_JOC -> "E-AC-3"
            MimeTypes.AUDIO_OPUS -> "Opus"
            MimeTypes.TEXT_VTT -> "WebVTT"
            MimeTypes.APPLICATION_CEA608 -> "CEA-608"
            MimeTypes.APPLICATION_CEA708 -> "CEA-708"
            else -> null
        }
        codec?.let(labelParts::add)
        if ((format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0) {
            labelParts.add("erzwungen")
        }
        if ((format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) {
            labelParts.add("Audiodeskription")
        }
        if ((format.roleFlags and C.ROLE_FLAG_CAPTION) != 0) {
            labelParts.add("Hörgeschädigtenfassung")
        }
        // For example a German AAC stereo track gives "Deutsch · 2 Kanäle · AAC".
        return labelParts.distinct().joinToString(" · ")
    }

    private fun persist() {
        // putString with null removes the key, so an automatic audio choice clears the stored
        // language; apply writes asynchronously.
        settings.edit()
            .putString(AUDIO_PREFERENCE, preference.audioLanguage)
            .putString(SUBTITLE_MODE_PREFERENCE, preference.subtitleMode.name)
            .putString(SUBTITLE_LANGUAGE_PREFERENCE, preference.subtitleLanguage)
            .apply()
    }

    private fun show(type: Int) {
        val currentPlayer = player ?: return
        dialog?.dismiss()
        val tracks = entries(type)
        val isText = type == C.TRACK_TYPE_TEXT
        // Text gets two fixed rows (Aus, Automatisch) and audio one, so track rows start at
        // fixedRows.size.
        val fixedRows = buildList {
            if (isText) add("Aus")
            add("Automatisch")
        }
        val rows = fixedRows + tracks.mapIndexed { position, entry ->
            "${position + 1}. ${name(entry)}${if (entry.supported) "" else " · nicht unterstützt"}"
        }
        val current = currentPlayer.trackSelectionParameters
        val hasManualTrack = current.overrides.values.any { it.type == type }
        val hasLocalPreference = if (isText) {
            preference.subtitleMode == TrackPreferences.SubtitleMode.LANGUAGE
        } else {
            preference.audioLanguage != null
        }
        // Disabled subtitles check row 0. With a manual override or a local preference, the first
        // selected track is checked, shifted past the fixed rows (the second text track is row 1 +
        // 2 = 3), or nothing (-1) if none is selected. Otherwise the Automatisch row is checked.
        val selectedIndex = when {
            isText && current.disabledTrackTypes.contains(type) -> 0
            hasManualTrack || hasLocalPreference -> tracks.indexOfFirst { it.selected }.takeIf { it >= 0 }?.plus(fixedRows.size) ?: -1
            else -> if (isText) 1 else 0
        }
        val adapter = object : ArrayAdapter<String>(view.context, android.R.layout.simple_list_item_single_choice, rows) {
            // Unsupported tracks still appear but cannot be clicked and are dimmed by getView.
            override fun areAllItemsEnabled(): Boolean = tracks.all { it.supported }

            override fun isEnabled(position: Int): Boolean =
                position < fixedRows.size || tracks[position - fixedRows.size].supported

            override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View =
                super.getView(position, convertView, parent).apply {
                    alpha = if (isEnabled(position)) 1f else DISABLED_ROW_ALPHA
                }
        }
        dialog = AlertDialog.Builder(view.context)
            .setTitle(if (isText) "Untertitel auswählen" else "Audio auswählen")
            .setSingleChoiceItems(adapter, selectedIndex) { chooser, position ->
                if (player !== currentPlayer) {
                    chooser.dismiss()
                    return@setSingleChoiceItems
                }
                // Every branch starts from parameters with no override of this type and the type
                // enabled.
                val builder = currentPlayer.trackSelectionParameters.buildUpon()
                    .clearOverridesOfType(type)
                    .setTrackTypeDisabled(type, false)
                if (position < fixedRows.size) {
                    if (isText) {
                        preference = preference.copy(
                            subtitleMode = if (position == 0) {
                                TrackPreferences.SubtitleMode.OFF
                            } else {
                                TrackPreferences.SubtitleMode.AUTO
                            },
                            subtitleLanguage = null
                        )
                        // Row 0 disables text; Automatisch keeps it enabled. Both clear the
                        // preferred text languages.
                        builder.setTrackTypeDisabled(type, position == 0)
                            .setPreferredTextLanguages()
                    } else {
                        preference = preference.copy(audioLanguage = null)
                        builder.setPreferredAudioLanguages()
                    }
                } else {
                    val entry = tracks[position - fixedRows.size]
                    // The tracks may have changed while the dialog was open.
                    val stillListed = entries(type).any {
                        it.group.mediaTrackGroup == entry.group.mediaTrackGroup &&
                            it.index == entry.index && it.supported
                    }
                    if (!entry.supported || !stillListed) {
                        chooser.dismiss()
                        render()
                        return@setSingleChoiceItems
                    }
                    // The override pins the exact track; the preferred language taken from the
                    // updated preference is also set.
                    builder.setOverrideForType(TrackSelectionOverride(entry.group.mediaTrackGroup, entry.index))
                    if (isText) {
                        preference = preference.withSubtitle(entry.format.language)
                        builder.setPreferredTextLanguages(*listOfNotNull(preference.subtitleLanguage).toTypedArray())
                    } else {
                        preference = preference.withAudio(entry.format.language)
                        builder.setPreferredAudioLanguages(*listOfNotNull(preference.audioLanguage).toTypedArray())
                    }
                }
                // The preference is stored before the parameters reach the player.
                persist()
                currentPlayer.setTrackSelectionParameters(builder.build())
                chooser.dismiss()
                // This redraws the stored preference at once; the selected track labels follow
                // when the player reports new tracks through onTracksChanged.
                render()
            }
            .setNegativeButton("Schließen", null)
            .create()
        dialog?.show()
    }

    private fun render() {
        val current = player
        val audioTracks = entries(C.TRACK_TYPE_AUDIO)
        val textTracks = entries(C.TRACK_TYPE_TEXT)
        // The subtitle button needs only a player, so Aus and Automatisch stay reachable when
        // there are no text tracks.
        audio.isEnabled = current != null && audioTracks.isNotEmpty()
        subtitle.isEnabled = current != null
        val selectedAudio = audioTracks.firstOrNull { it.selected }
        val selectedText = textTracks.firstOrNull { it.selected }
        val audioText = selectedAudio?.let { languageLabel(it.format.language) } ?: "keine Spur"
        audio.text = "Audio: $audioText"
        // Disabled text wins over a selected track, and available tracks with none selected read
        // as automatic.
        val subtitleText = when {
            current == null -> "keine Spur"
            current.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT) -> "Aus"
            selectedText != null -> languageLabel(selectedText.format.language)
            textTracks.isNotEmpty() -> "Automatisch (keine aktiv)"
            else -> "keine Spur"
        }
        subtitle.text = "Untertitel: $subtitleText"
        val supportedAudio = audioTracks.count { it.supported }
        val supportedSubtitle = textTracks.count { it.supported }
        // For example "Audio 2/3" means two of three audio tracks are supported.
        val technical = "Audio $supportedAudio/${audioTracks.size} · Untertitel $supportedSubtitle/${textTracks.size} unterstützt"
        val preferredAudio = preference.audioLanguage?.let(::languageLabel) ?: "Automatisch"
        val preferredSubtitle = when (preference.subtitleMode) {
            TrackPreferences.SubtitleMode.OFF -> "Aus"
            TrackPreferences.SubtitleMode.AUTO -> "Automatisch"
            TrackPreferences.SubtitleMode.LANGUAGE -> languageLabel(preference.subtitleLanguage)
        }
        summary.text = "$technical\nLokal bevorzugt: Audio $preferredAudio · Untertitel $preferredSubtitle"
    }

    override fun onTracksChanged(tracks: Tracks) {
        // A new track list invalidates the dialog's row positions, so the dialog is closed.
        dialog?.dismiss()
        dialog = null
        render()
        if (BuildConfig.DEBUG) {
            // Indices refer to the flattened entry list, -1 when nothing is selected.
            val audioSelected = entries(C.TRACK_TYPE_AUDIO).indexOfFirst { it.selected }
            val subtitleSelected = entries(C.TRACK_TYPE_TEXT).indexOfFirst { it.selected }
            Log.i(APP_TAG, "TRACKS audioIndex=$audioSelected textIndex=$subtitleSelected")
        }
    }

    /**
     * An Entry reads format, support and selection from its group on each access; the group is the
     * snapshot that currentTracks held when the entry was built.
     */
    private data class Entry(val group: Tracks.Group, val index: Int) {
        val format: Format get() = group.getTrackFormat(index)

        val supported get() = group.isTrackSupported(index)

        val selected get() = group.isTrackSelected(index)
    }

    private companion object {
        const val PREFERENCES = "playback_preferences"
        /**
         * A profile store is named by this prefix plus the scope, for example scope "a" gives
         * "profile_playback_preferences_a".
         */
        const val PROFILE_PREFERENCES_PREFIX = "profile_${PREFERENCES}_"
        const val AUDIO_PREFERENCE = "audio"
        const val SUBTITLE_MODE_PREFERENCE = "textMode"
        const val SUBTITLE_LANGUAGE_PREFERENCE = "textLanguage"
        const val APP_TAG = "UPP_ALPHA"
        const val DISABLED_ROW_ALPHA = 0.45f
        const val MAX_TRACK_LABEL_LENGTH = 60
    }
}
