/*
 * Runs the app on one activity: TvDesign draws the frame and home blocks, every navigation swaps a
 * fresh page into one ScrollView, and GlassyCatalog builds the grids. Server data moves through
 * api() on background threads. loadProfiles settles a profile, select fetches its library into
 * sources, catalog and programmes, and refresh hands that to the design. Playing asks the server
 * for a stream URL and runs it in an ExoPlayer with PlaybackTracks attached. leavePlayer records
 * the resume point in SyncStore before sync() exchanges progress with the server. Preferences keep
 * the server address, profile id, device id, design variant, layout and per-profile favourites.
 */
package com.privotor.alpha

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

import org.json.JSONObject

/**
 * The start: shows TvDesign's frame and joins the catalog pages, the player with its track choice
 * and the progress sync to the account server whose address the user gives.
 */
class MainActivity : Activity() {
    /**
     * Preferences file holding the keys server, profile, device, variant and layout, plus one
     * favorites-<profile id> set per profile. It is lazy, so the context is first used inside
     * onCreate.
     */
    private val settings by lazy { getSharedPreferences("privaplayer", MODE_PRIVATE) }
    /**
     * One PlaybackTracks instance and its view serve every player page; select sets the profile
     * whose track choices it keeps.
     */
    private val tracks by lazy { PlaybackTracks(this) }
    /**
     * The single container whose one child page() replaces on every change of view.
     */
    private val scroll by lazy { ScrollView(this) }
    private lateinit var design: TvDesign
    /**
     * Key of the shown page. navigate(current) redraws it, refresh redraws only some keys, and
     * favorite() removes instead of adding while it is "favorites".
     */
    private var current = "home"
    /**
     * Chosen profile and the library loaded for it; select resets all of these before its new
     * library request returns.
     */
    private var profile: JSONObject? = null
    private var sources: List<JSONObject> = emptyList()
    /**
     * Chosen playlist, or null for all playlists; inSource filters every page by it.
     */
    private var source: JSONObject? = null
    private var catalog: List<JSONObject> = emptyList()
    private var programmes: List<JSONObject> = emptyList()
    /**
     * Progress store for this device and profile, null until a profile is chosen; sync() compares
     * against it by identity to drop results of a replaced store.
     */
    private var store: SyncStore? = null
    /**
     * Non-null only while the player page runs; playing names its progress entity and stays null
     * for trailers.
     */
    private var player: Player? = null
    private var playing: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Demo entries carry a drawable resource name that MobileDesign resolves by name; they
        // fill the home before any account is connected.
        val demos = listOf("demo_horizonte" to "Horizonte", "demo_orbit" to "Orbit", "demo_tiefen" to "Tiefen", "demo_wuesten" to "Wüsten")
            .map { (drawable, name) -> JSONObject().put("name", name).put("drawable", drawable) }
        design = TvDesign(this, demos, ::openDemo, ::choosePlaylist, { navigate("more") }, { navigate("live") }, ::search, ::connect)
        // Library tabs open a grid of the current playlist's items of that kind.
        design.browseLibrary = { kind -> grid(visible(kind), ChannelPage(kind)) }
        // Stored variant and layout are applied before the frame is built, defaulting to glassy
        // and sidebar.
        design.setVariant(settings.getString("variant", null) ?: "glassy")
        design.setLayout(settings.getString("layout", null) ?: "sidebar")
        val content = LinearLayout(this).apply { addView(scroll, LinearLayout.LayoutParams(-1, -1)) }
        setContentView(design.frame(content, ::navigate, ::chooseProfile, ::choosePlaylist).view)
        // Home is drawn first so that a page shows while the profile request is still running.
        navigate("home")
        val stored = settings.getString("profile", null)
        // Reconnects on its own only when both a server address and an earlier profile id are
        // stored.
        if (server().isNotEmpty() && stored != null) loadProfiles(stored)
    }

    override fun onStop() {
        // Stopping records the position and releases the player instead of leaving it running.
        leavePlayer()
        super.onStop()
    }

    /** GET when body is null, else POST of the JSON body, against the server address setting. */
    private fun api(path: String, body: JSONObject?): JSONObject {
        val connection = URL(server() + path).openConnection() as HttpURLConnection
        try {
            // Bounded timeouts make an unreachable server fail within seconds, and background()
            // turns that failure into a toast.
            connection.connectTimeout = 5_000; connection.readTimeout = 15_000
            if (body != null) {
                // Writing a body turns the request into a JSON POST; Kotlin's toByteArray sends it
                // as UTF-8.
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Any status outside 2xx throws, so callers only ever parse successful responses.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} für $path")
            // The body must be a JSON object; anything else throws JSONException, which also
            // reaches the failure callback.
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Runs work on a new thread, catches any Throwable with runCatching and hands the result or
     * error to the UI thread. Calls do not wait for each other, so results may arrive in any
     * order.
     */
    private fun <T> background(work: () -> T, failed: (Throwable) -> Unit = { toast("Server nicht erreichbar: ${it.message}") }, done: (T) -> Unit) {
        Thread { val result = runCatching(work); runOnUiThread { result.fold(done, failed) } }.start()
    }

    private fun server() = settings.getString("server", null).orEmpty()
    private fun profileId() = profile?.optString("id").orEmpty()
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    private fun text(value: String, size: Float = 18f) = TextView(this).apply { text = value; textSize = size }
    private fun button(title: String, action: () -> Unit) = Button(this).apply { text = title; isAllCaps = false; setOnClickListener { action() } }
    /**
     * Turns an array of objects under key into a list; a missing key gives an empty list, and an
     * element that is not an object throws.
     */
    private fun list(json: JSONObject, key: String) = json.optJSONArray(key)?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
    /**
     * With no playlist chosen every item passes; otherwise the item's source_id must equal the
     * chosen source's id.
     */
    private fun inSource(item: JSONObject) = source == null || item.optString("source_id") == source?.optString("id")
    private fun visible(kind: String) = catalog.filter { it.optString("kind") == kind && inSource(it) }
    /**
     * Playback endpoint of an item and also the base of its SyncStore entity, so progress is kept
     * per source and item. For example, source s1 with item 42 gives /v1/channels/s1/42/playback.
     */
    private fun path(item: JSONObject) = "/v1/channels/${item.optString("source_id")}/${item.optString("id")}/playback"
    private fun catalogPage(host: LinearLayout) = GlassyCatalog(this, host, false, design::bindArtwork, ::open, ::favorite)

    /** A fresh page for each view, so that TvDesign no longer renders into the one before. */
    private fun page() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        .also { scroll.removeAllViews(); scroll.addView(it) }

    private fun navigate(key: String) {
        // Leaving any page first records and ends a running playback.
        leavePlayer()
        current = key
        val page = page()
        // Live also lists the programme guide of the chosen playlist; any other unknown key, home
        // included, shows the hero.
        when (key) {
            "live" -> catalogPage(page).apply { render(visible("live"), ChannelPage("live")); programmes(programmes.filter(::inSource)) }
            "library", "series" -> { design.library(page); design.selectLibrary(key) }
            "favorites" -> catalogPage(page).render(favorites(), ChannelPage("favorites", favoritesProfile = profileId()))
            "search" -> searchPage(page, "")
            "more" -> settingsPage(page)
            else -> design.hero(page)
        }
    }

    private fun grid(items: List<JSONObject>, page: ChannelPage) {
        // A grid gets the key grid, which refresh does not redraw and on which favourite buttons
        // add rather than remove.
        leavePlayer(); current = "grid"
        catalogPage(page()).render(items, page)
    }

    private fun search(query: String) {
        leavePlayer(); current = "search"
        searchPage(page(), query)
    }

    private fun searchPage(page: LinearLayout, query: String) {
        val field = EditText(this).apply { setText(query); hint = "Titel, Genre oder Gruppe"; setSingleLine() }
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(text("Suche", 30f))
        page.addView(field)
        page.addView(button("Suchen") { find(field.text.toString(), results) })
        page.addView(results)
        // A query handed in from the design runs at once; an empty one just shows the form.
        if (query.isNotBlank()) find(query, results)
    }

    private fun find(query: String, results: LinearLayout) {
        // A blank query is refused with a toast and leaves earlier results in place.
        if (query.isBlank()) { toast("Bitte einen Suchbegriff eingeben."); return }
        // Matching is a case-insensitive substring test over name, group and genre within the
        // chosen playlist, so krimi finds a title whose genre is Krimi.
        val needle = query.trim().lowercase()
        val found = catalog.filter { item ->
            inSource(item) && listOf(item.optString("name"), item.optString("group_name"), item.optJSONObject("metadata")?.optString("genre").orEmpty())
                .any { it.lowercase().contains(needle) }
        }
        catalogPage(results).render(found, ChannelPage("search"))
    }

    private fun settingsPage(page: LinearLayout) {
        page.addView(text("Einstellungen", 30f))
        page.addView(text(store?.summary() ?: "Sync: Kein Profil gewählt."))
        page.addView(text("Server: ${server().ifEmpty { "nicht verbunden" }}"))
        page.addView(button("Gerät verbinden", ::connect))
        page.addView(text("Design"))
        // The value is made canonical so that an unknown stored variant marks glassy, the same
        // fallback setVariant uses.
        val variant = DesignChoice.canonical(settings.getString("variant", null))
        DesignChoice.values.forEachIndexed { index, value ->
            page.addView(button((if (value == variant) "● " else "") + DesignChoice.labels[index]) {
                // Saves, applies and redraws this page so the marker moves to the new choice.
                settings.edit().putString("variant", value).apply(); design.setVariant(value); navigate("more")
            })
        }
        page.addView(text("Navigation"))
        listOf("sidebar" to "Seitenleiste", "top" to "Oben").forEach { (value, label) ->
            page.addView(button((if (value == design.navigationLayout) "● " else "") + label) {
                settings.edit().putString("layout", value).apply(); design.setLayout(value); navigate("more")
            })
        }
        // Styling runs last because it only recolours the children already added.
        design.styleTechnical(page)
    }

    private fun connect() {
        val field = EditText(this).apply { setText(server()); hint = "http://server:8080"; setSingleLine() }
        // The typed address is trimmed of spaces and trailing slashes so that api() paths join
        // with a single slash; empty input is refused.
        AlertDialog.Builder(this).setTitle("Gerät verbinden").setMessage("Adresse deines Servers").setView(field)
            .setPositiveButton("Verbinden") { _, _ ->
                val address = field.text.toString().trim().trimEnd('/')
                if (address.isEmpty()) toast("Bitte die Serveradresse eingeben.")
                else {
                    settings.edit().putString("server", if ("://" in address) address else "http://$address").apply()
                    // Null never matches a profile id, so the chooser always opens after
                    // connecting.
                    loadProfiles(null)
                }
            }
            .setNegativeButton("Abbrechen", null).show()
    }

    /**
     * Without a server the address dialog opens first; with one, the profile list is fetched
     * again.
     */
    private fun chooseProfile() = if (server().isEmpty()) connect() else loadProfiles(null)

    /** Selects the stored profile when the server still has it, else lets the user choose. */
    private fun loadProfiles(stored: String?) = background({ list(api("/v1/profiles", null), "profiles") }) { profiles ->
        val match = profiles.firstOrNull { it.optString("id") == stored }
        // A stored id still on the server is taken silently; otherwise, including when it is null,
        // the chooser lists the profile names.
        if (match != null) select(match)
        else AlertDialog.Builder(this).setTitle("Profil wählen")
            .setItems(profiles.map { it.optString("name") }.toTypedArray()) { _, index -> select(profiles[index]) }.show()
    }

    private fun select(chosen: JSONObject) {
        // Navigating first ends any playback while the old store is still set, so its position is
        // recorded for the previous profile.
        navigate("home")
        val id = chosen.getString("id")
        // Old library and playlist are cleared so no page shows the previous profile's items while
        // the new library loads.
        profile = chosen; source = null; sources = emptyList(); catalog = emptyList(); programmes = emptyList()
        settings.edit().putString("profile", id).apply()
        // The device id is created once and kept; joined with the profile id it names this
        // device's progress store.
        val device = settings.getString("device", null) ?: UUID.randomUUID().toString().also { settings.edit().putString("device", it).apply() }
        store = SyncStore(this, "$device:$id", id)
        tracks.setProfile(id)
        design.clearContinueWatching()
        design.setContext(chosen.optString("name"), "Alle Playlists")
        // The library arrives in the background, reaches the design through refresh, and only then
        // is progress exchanged.
        background({ api("/v1/library?profileId=$id", null) }) { library ->
            sources = list(library, "sources"); catalog = list(library, "items"); programmes = list(library, "programmes")
            refresh()
            sync()
        }
    }

    private fun choosePlaylist() {
        val names = listOf("Alle Playlists") + sources.map { it.optString("name") }
        // Index 0 is Alle Playlists, and getOrNull(-1) gives null, which clears the filter; index
        // 2 selects sources[1].
        AlertDialog.Builder(this).setTitle("Playlist wählen").setItems(names.toTypedArray()) { _, index ->
            source = sources.getOrNull(index - 1)
            design.setContext(profile?.optString("name"), names[index])
            showContinued()
        }.show()
    }

    /** Items of the chosen playlist with a stored resume point, each with its "progress". */
    private fun started(): List<JSONObject> {
        val store = store ?: return emptyList()
        // Each item is copied through its JSON text so that adding progress leaves the catalog
        // entry untouched; items without a stored point drop out.
        return catalog.filter(::inSource).mapNotNull { item ->
            store.point(SyncStore.entity(path(item)))?.let { point ->
                JSONObject(item.toString()).put("progress", JSONObject().put("positionMs", point.position).put("durationMs", point.duration))
            }
        }
    }

    /** Hands the catalog to the home and library pages and redraws the catalog pages that show it. */
    private fun refresh(): List<JSONObject> {
        val started = started()
        design.setHomeCatalog(mapOf("movie" to visible("movie"), "series" to visible("series"), "live" to visible("live"), "recent" to started), ::open)
        // Only the live, favourites and settings pages are rebuilt, and never while a player runs,
        // so a sync that ends during playback does not replace the player page.
        if (player == null && current in listOf("live", "favorites", "more")) navigate(current)
        return started
    }

    private fun showContinued() {
        val started = refresh()
        val id = store?.profileId ?: return
        design.setContinueWatching(started, ::open) { grid(started, ChannelPage("continued", continuedProfile = id)) }
    }

    private fun sync() {
        val store = store ?: return
        // A failed exchange marks continue watching unavailable. A result is shown only if this
        // store is still the current one, so a late answer for an earlier profile is dropped.
        background({ store.exchange(::api) }, { design.continueUnavailable() }) { if (store === this.store) showContinued() }
    }

    private fun favoriteKey() = "favorites-${profileId()}"
    /**
     * Favourites are kept as source_id:id strings, one set per profile.
     */
    private fun favoriteId(item: JSONObject) = "${item.optString("source_id")}:${item.optString("id")}"
    private fun favorites(): List<JSONObject> {
        val keys = settings.getStringSet(favoriteKey(), null).orEmpty()
        return catalog.filter { inSource(it) && favoriteId(it) in keys }
    }

    /** Adds the item to the profile's list, or removes it on the favourites page. */
    private fun favorite(item: JSONObject) {
        // The set is copied into a new one because the set SharedPreferences returns must not be
        // changed in place.
        val keys = settings.getStringSet(favoriteKey(), null).orEmpty().toMutableSet()
        // On the favourites page the button removes; everywhere else it adds, and adding twice
        // still keeps one entry.
        val remove = current == "favorites"
        if (remove) keys.remove(favoriteId(item)) else keys.add(favoriteId(item))
        settings.edit().putStringSet(favoriteKey(), keys).apply()
        toast("${item.optString("name")}: " + if (remove) "aus meiner Liste entfernt." else "zu meiner Liste hinzugefügt.")
        // Only a removal redraws, so the removed card disappears.
        if (remove) navigate("favorites")
    }

    private fun openDemo(item: JSONObject) {
        AlertDialog.Builder(this).setTitle(item.optString("name")).setMessage("Verbinde dein Konto, um Inhalte abzuspielen.")
            .setPositiveButton("Gerät verbinden") { _, _ -> connect() }.setNegativeButton("Schließen", null).show()
    }

    /** Live channels play at once; a title in conflict first settles which position to keep. */
    private fun open(item: JSONObject) {
        // Live channels skip the conflict check and the details and play at once.
        if (item.optString("kind") == "live") { play(item); return }
        val store = store
        val entity = SyncStore.entity(path(item))
        // Only a blocked store entry counts as a conflict; with no store or no conflict the
        // details open directly.
        val conflict = store?.item(entity)?.takeIf { it.blocked }
        if (store == null || conflict == null) { details(item); return }
        // Whole minutes of the stored positionMs: 2,100,000 ms gives 35 Min., and text that does
        // not parse shows kein Stand.
        fun minutes(value: String) = runCatching { "${JSONObject(value).getLong("positionMs") / 60_000} Min." }.getOrDefault("kein Stand")
        // Resolving is followed by a sync so the kept position goes to the server before the
        // details open.
        fun keep(local: Boolean) { store.resolve(entity, local); sync(); details(item) }
        AlertDialog.Builder(this).setTitle("Fortschritt abgleichen")
            .setMessage("${item.optString("name")} wurde auch auf einem anderen Gerät gesehen. Welcher Stand soll gelten?")
            .setPositiveButton("Dieses Gerät: ${minutes(conflict.local)}") { _, _ -> keep(true) }
            .setNegativeButton("Konto: ${minutes(conflict.remote)}") { _, _ -> keep(false) }
            .show()
    }

    private fun details(item: JSONObject) {
        val metadata = item.optJSONObject("metadata")
        // Year and genre are joined by a dot with blanks left out; when both are blank, the group
        // name is shown.
        val line = listOf(metadata?.optString("year").orEmpty(), metadata?.optString("genre").orEmpty())
            .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { item.optString("group_name") }
        val trailer = metadata?.optJSONObject("trailer")?.let {
            TrailerPreview.create(it.optString("kind"), it.optString("url"), it.optString("title"), it.optString("attribution"), it.optString("licenseUrl"))
        }
        // The trailer button appears only with a trailer and plays it without an entity, so no
        // progress is resumed or recorded for it.
        AlertDialog.Builder(this).setTitle(item.optString("name"))
            .setMessage(line + (trailer?.let { "\n\nTrailer: ${it.title}\n${it.attribution}" } ?: ""))
            .setPositiveButton("Abspielen") { _, _ -> play(item) }
            .apply { if (trailer != null) setNeutralButton("Trailer") { _, _ -> start(trailer.title, trailer.url, null) } }
            .setNegativeButton("Schließen", null).show()
    }

    private fun play(item: JSONObject) {
        val path = path(item)
        // The stream URL is requested from the server on each play; the entity uses the same path
        // as started().
        background({ api(path, null).getString("url") }) { url -> start(item.optString("name"), url, SyncStore.entity(path)) }
    }

    /** Shows the player page; entity names the progress item to resume and record, none for a trailer. */
    private fun start(title: String, url: String, entity: String?) {
        // Ending a running playback first records its position.
        leavePlayer()
        val page = page()
        page.addView(text(title, 30f))
        (tracks.view.parent as? ViewGroup)?.removeView(tracks.view)
        // The shared tracks view is first detached from the last player page, since a view can
        // have only one parent.
        page.addView(tracks.view)
        // start leaves current unchanged, so closing returns to the page the title was opened
        // from, and navigate ends the playback.
        page.addView(button("Schließen") { navigate(current) })
        val next = ExoPlayer.Builder(this).build()
        next.setMediaItem(MediaItem.fromUri(url))
        next.prepare()
        tracks.attach(next)
        // A stored point is applied before play starts, and the entity is marked active in the
        // store.
        entity?.let { store?.point(it)?.let { point -> next.seekTo(point.position) }; store?.setActive(it) }
        next.play()
        player = next; playing = entity
    }

    /** Records where playback stopped, then syncs; does nothing while no player runs. */
    private fun leavePlayer() {
        val done = player ?: return
        // Cleared before the sync so that refresh sees no player and may redraw pages.
        player = null
        // Live, unseekable or unknown-length media yield no captured point; afterwards the store
        // is told no entity is active.
        playing?.let { entity ->
            store?.record(entity, ResumePoint.capture(done.currentPosition, done.duration, done.isCurrentMediaItemLive, done.isCurrentMediaItemSeekable))
            store?.setActive(null)
        }
        playing = null
        tracks.attach(null)
        // Tracks are detached before the player is released, and the sync runs last.
        done.release()
        sync()
    }
}
