// Stand-in for media3-exoplayer's ExoPlayer, built on media3-common's SimpleBasePlayer. The real
// player decodes and renders media, which nothing here can: this one only loads the HLS playlists
// to learn the audio and subtitle renditions, the duration and whether the stream is live, selects
// tracks by its TrackSelectionParameters and advances the position with the clock while playing.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.net.URL

class ExoPlayer private constructor(looper: Looper) : SimpleBasePlayer(looper) {
    /**
     * The context is ignored here, while the real Builder uses it to create renderers and other
     * components.
     */
    class Builder(@Suppress("unused") private val context: Context) {
        fun build() = ExoPlayer(Looper.myLooper() ?: Looper.getMainLooper())
    }

    private class Media(val groups: List<TrackGroup>, val durationMs: Long, val live: Boolean)

    private val handler = Handler(looper)
    private var item: MediaItem? = null
    private var media: Media? = null
    private var error: PlaybackException? = null
    private var playbackState = Player.STATE_IDLE
    private var playing = false
    private var released = false
    private var parameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
    private var position = 0L
    private var anchor = SystemClock.elapsedRealtime()

    /** The position moves with the clock only while playing a loaded stream, and stops at the end of one that ends. */
    private fun now(): Long {
        val loaded = media
        val moved = if (playing && playbackState == Player.STATE_READY) SystemClock.elapsedRealtime() - anchor else 0L
        // The position stops at the duration, but the state stays READY, unlike ExoPlayer, which
        // moves to STATE_ENDED at the end.
        return if (loaded == null || loaded.live) position + moved else minOf(position + moved, loaded.durationMs)
    }

    private fun moveTo(value: Long) { position = value; anchor = SystemClock.elapsedRealtime() }

    override fun getState(): State {
        val builder = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().addAllCommands().build())
            .setPlaybackState(playbackState)
            .setPlayWhenReady(playing, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setTrackSelectionParameters(parameters)
            .setPlayerError(error)
        item?.let { current ->
            val loaded = media
            builder.setPlaylist(listOf(MediaItemData.Builder(current).setMediaItem(current)
                .setTracks(loaded?.let(::tracks) ?: Tracks.EMPTY)
                .setDurationUs(if (loaded == null || loaded.live) C.TIME_UNSET else loaded.durationMs * 1000)
                .setIsSeekable(loaded?.live == false)
                .setIsDynamic(loaded?.live == true)
                .setLiveConfiguration(if (loaded?.live == true) MediaItem.LiveConfiguration.UNSET else null)
                .build()))
            builder.setContentPositionMs(PositionSupplier { now() })
        }
        return builder.build()
    }

    /** A disabled type selects none, an override its track, else a preferred language, else audio's DEFAULT or first and text's DEFAULT or FORCED. */
    private fun tracks(loaded: Media): Tracks {
        val chosen = listOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT).mapNotNull { type ->
            val groups = loaded.groups.filter { it.type == type }
            val preferred = if (type == C.TRACK_TYPE_AUDIO) parameters.preferredAudioLanguages else parameters.preferredTextLanguages
            fun flagged(flags: Int) = groups.firstOrNull { it.getFormat(0).selectionFlags and flags != 0 }
            when {
                type in parameters.disabledTrackTypes -> null
                groups.any { it in parameters.overrides } -> groups.first { it in parameters.overrides }
                else -> preferred.firstNotNullOfOrNull { language ->
                    groups.firstOrNull { val tag = it.getFormat(0).language; tag == language || tag?.startsWith("$language-") == true }
                } ?: if (type == C.TRACK_TYPE_AUDIO) flagged(C.SELECTION_FLAG_DEFAULT) ?: groups.firstOrNull()
                else flagged(C.SELECTION_FLAG_DEFAULT or C.SELECTION_FLAG_FORCED)
            }
        }
        // Every group is reported as handled and none as adaptive, whereas ExoPlayer reports each
        // format's support from its renderers.
        return Tracks(loaded.groups.map { Tracks.Group(it, false, intArrayOf(C.FORMAT_HANDLED), booleanArrayOf(it in chosen)) })
    }

    /**
     * Only the first item is kept and startIndex is ignored, unlike ExoPlayer, which holds the
     * whole playlist and starts at that index.
     */
    override fun handleSetMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<*> {
        item = mediaItems.firstOrNull(); media = null; error = null; playbackState = Player.STATE_IDLE
        moveTo(if (startPositionMs == C.TIME_UNSET) 0L else startPositionMs)
        return Futures.immediateVoidFuture()
    }

    override fun handlePrepare(): ListenableFuture<*> {
        val current = item ?: return Futures.immediateVoidFuture()
        playbackState = Player.STATE_BUFFERING; error = null
        val url = current.localConfiguration?.uri.toString()
        Thread {
            val loaded = runCatching { load(url) }
            handler.post {
                if (released || item !== current) return@post
                loaded.onSuccess { media = it; playbackState = Player.STATE_READY; moveTo(position) }
                    .onFailure { error = PlaybackException(it.message, it, PlaybackException.ERROR_CODE_IO_UNSPECIFIED); playbackState = Player.STATE_IDLE }
                invalidateState()
            }
        }.start()
        return Futures.immediateVoidFuture()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        moveTo(now()); playing = playWhenReady
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        moveTo(if (positionMs == C.TIME_UNSET) 0L else positionMs)
        return Futures.immediateVoidFuture()
    }

    override fun handleSetTrackSelectionParameters(trackSelectionParameters: TrackSelectionParameters): ListenableFuture<*> {
        parameters = trackSelectionParameters
        return Futures.immediateVoidFuture()
    }

    override fun handleRelease(): ListenableFuture<*> {
        moveTo(now()); released = true; playing = false
        return Futures.immediateVoidFuture()
    }

    /** One track group per #EXT-X-MEDIA rendition; duration and liveness from the media playlist. */
    private fun load(url: String): Media {
        val master = URL(url).readText()
        // Only AUDIO and SUBTITLES renditions become groups, so no video group is reported, though
        // ExoPlayer exposes the variant streams as video tracks.
        val groups = master.lines().filter { it.startsWith("#EXT-X-MEDIA:") }.map(::attributes)
            .filter { it["TYPE"] == "AUDIO" || it["TYPE"] == "SUBTITLES" }
            .mapIndexed { index, rendition ->
                val audio = rendition["TYPE"] == "AUDIO"
                val characteristics = rendition["CHARACTERISTICS"].orEmpty()
                TrackGroup("$index:${rendition["GROUP-ID"]}", Format.Builder()
                    .setId(rendition["NAME"]).setLabel(rendition["NAME"]).setLanguage(rendition["LANGUAGE"])
                    .setSampleMimeType(if (audio) MimeTypes.AUDIO_AAC else MimeTypes.TEXT_VTT)
                    .setSelectionFlags((if (rendition["DEFAULT"] == "YES") C.SELECTION_FLAG_DEFAULT else 0) or
                        (if (rendition["FORCED"] == "YES") C.SELECTION_FLAG_FORCED else 0))
                    .setChannelCount(rendition["CHANNELS"]?.substringBefore('/')?.toIntOrNull() ?: Format.NO_VALUE)
                    .setRoleFlags((if ("public.accessibility.describes-video" in characteristics) C.ROLE_FLAG_DESCRIBES_VIDEO else 0) or
                        (if ("public.accessibility.describes-music-and-sound" in characteristics) C.ROLE_FLAG_CAPTION else 0))
                    .build())
            }
        val variant = master.lines().zipWithNext().firstOrNull { it.first.startsWith("#EXT-X-STREAM-INF") }?.second?.trim()
        val playlist = if (variant == null) master else URL(URL(url), variant).readText()
        val seconds = playlist.lines().filter { it.startsWith("#EXTINF:") }.sumOf { it.removePrefix("#EXTINF:").substringBefore(',').toDouble() }
        return Media(groups, (seconds * 1000).toLong(), "#EXT-X-ENDLIST" !in playlist)
    }

    private fun attributes(line: String) = Regex("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)").findAll(line.substringAfter(':'))
        .associate { it.groupValues[1] to it.groupValues[2].trim('"') }
}
