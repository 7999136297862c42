/*
 * Builds the TV screens in code: a home page with a hero banner, a continue-watching row and
 * catalog rails, a media library page, and a navigation shell that can sit as a side rail or a top
 * bar. Hosts come in through hero, library and frame. Each setter stores its new state and then
 * rebuilds the affected host from scratch with render or renderLibrary. Before a rebuild the
 * focused view's tag is read, and afterwards the view with the same tag is focused again, so
 * remote-control focus survives. The fields profile, playlist and variant feed both pages, and
 * applyShellLayout rearranges the shell when the layout or variant changes.
 */
package com.privotor.alpha

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

/**
 * Keeps choose, watch and connect as fields because the hero and library buttons call them
 * directly; the other callbacks only go to the superclass constructor.
 */
class TvDesign(
    private val activity: Activity,
    items: List<JSONObject>,
    openDemo: (JSONObject) -> Unit,
    private val choose: () -> Unit,
    manage: () -> Unit,
    private val watch: () -> Unit,
    search: (String) -> Unit,
    private val connect: () -> Unit,
) : MobileDesign(activity, items, openDemo, choose, manage, watch, search) {
    /**
     * Secondary text colour, used for the continue-watching notice and the remaining-minutes line.
     */
    private val muted = Color.rgb(167, 195, 222)
    /**
     * Home page container; stays null until hero is called, and until then render does nothing.
     */
    private var host: LinearLayout? = null
    private var profile: String? = null
    private var playlist = "Alle Playlists"
    private var continued: List<JSONObject> = emptyList()
    private var continuedOpen: ((JSONObject) -> Unit)? = null
    private var continuedAll: (() -> Unit)? = null
    /**
     * Shown under "Weiterschauen" only while continued is empty; the setters below swap it to
     * match why the row is empty.
     */
    private var notice: String = "Verbinde dein Konto und wähle dein Profil."
    /**
     * Always holds the DesignChoice.canonical form once setVariant has run; render and
     * renderLibrary compare it against plain names such as "spotlight".
     */
    private var variant: String = "glassy"
    private var libraryHost: LinearLayout? = null
    /**
     * Only ever "movie" or "series", because selectLibrary maps every other value to "movie".
     */
    private var libraryKind: String = "movie"
    /**
     * Set from outside; the "Kategorien" and "Alle ansehen" buttons pass it the current
     * libraryKind, and nothing happens while it is null.
     */
    var browseLibrary: ((String) -> Unit)? = null
    /**
     * The fields from here down are stored by frame and read by applyShellLayout; before frame
     * runs they are null and the relayout stops early.
     */
    private var shell: LinearLayout? = null
    private var navigationRail: LinearLayout? = null
    private var navigationBody: LinearLayout? = null
    private var content: LinearLayout? = null
    private var navigationProfile: Button? = null
    private var navigationButtons: Map<String, Button> = emptyMap()

    /**
     * Converts dp to pixels and truncates toward zero. Example: 48 dp at density 2.625 gives
     * 126.0, so 126 px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * Rounded 8 dp panel with a faint white 1 dp border; each call returns a new drawable, so no
     * two views share one.
     */
    private fun surface(color: Int = Color.argb(220, 30, 43, 60)) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(8).toFloat(); setStroke(dp(1), Color.argb(65, 255, 255, 255))
    }
    private fun text(value: String, size: Float = 18f, bold: Boolean = false) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); if (bold) typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * A StateListDrawable uses the first state set that matches, so the focused entry must come
     * before the empty set, which matches every state. The result is teal when focused, and
     * otherwise teal if selected or transparent if not.
     */
    fun tabBackground(selected: Boolean): StateListDrawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), surface(Color.rgb(34, 107, 136)))
        addState(intArrayOf(), surface(if (selected) Color.rgb(34, 107, 136) else Color.TRANSPARENT))
    }

    /**
     * Button used throughout the TV screens. Both focused and selected map to teal, which lets the
     * library tabs mark the active kind through isSelected. The empty state set comes last because
     * it would match first.
     */
    private fun control(title: String, action: () -> Unit) = Button(activity).apply {
        text = title; isAllCaps = false; textSize = 17f; minHeight = dp(48); setTextColor(Color.WHITE)
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), surface(Color.rgb(34, 107, 136)))
            addState(intArrayOf(android.R.attr.state_selected), surface(Color.rgb(34, 107, 136)))
            addState(intArrayOf(), surface())
        }
        setOnClickListener { action() }
    }

    /**
     * Keeping the host lets every later setter rebuild the home page without being handed the
     * container again.
     */
    override fun hero(host: LinearLayout) {
        this.host = host
        render()
    }

    /**
     * Both pages show the profile and the playlist label, so both are rebuilt.
     */
    override fun setContext(profile: String?, playlist: String) {
        this.profile = profile
        this.playlist = playlist
        render()
        renderLibrary()
    }

    override fun setVariant(value: String) {
        // The canonical value is kept here, while the superclass receives the raw value.
        variant = DesignChoice.canonical(value)
        super.setVariant(value)
        applyShellLayout()
        render()
        renderLibrary()
    }

    override fun setLayout(value: String) {
        super.setLayout(value)
        applyShellLayout()
        render()
        renderLibrary()
    }

    /**
     * The hero's featured item and the library rows both come from homeCatalog, so both pages are
     * rebuilt after the superclass has stored the rows.
     */
    override fun setHomeCatalog(rows: Map<String, List<JSONObject>>, open: (JSONObject) -> Unit) {
        super.setHomeCatalog(rows, open)
        render()
        renderLibrary()
    }

    override fun clearContinueWatching() {
        // Empties the row and shows a syncing notice until setContinueWatching or
        // continueUnavailable delivers a result.
        super.clearContinueWatching(); continued = emptyList(); continuedOpen = null
        notice = "Profil wird abgeglichen …"; render()
    }

    override fun continueUnavailable() {
        continued = emptyList(); notice = "Weiterschauen derzeit nicht erreichbar. Start erneut öffnen."; render()
    }

    override fun setContinueWatching(items: List<JSONObject>, open: (JSONObject) -> Unit, all: () -> Unit) {
        continued = items; continuedOpen = open; continuedAll = all
        // An empty notice is harmless for a non-empty list, because render shows the notice only
        // when continued is empty.
        notice = if (items.isEmpty()) "Keine begonnenen Inhalte in diesem Profil und dieser Playlist." else ""
        render()
    }

    /**
     * Rebuilds the whole home page: hero banner, quick links, live card, continue-watching row,
     * catalog rails, and then restores focus. The focus key is read before removeAllViews, because
     * removing the views also drops their focus.
     */
    private fun render() {
        val host = host ?: return
        val focusedTag = currentFocusKey()
        host.removeAllViews()
        val hero = FrameLayout(activity)
        // The page background depends on the variant: near-black for "spotlight", deep violet for
        // "aurora", and dark blue for everything else.
        host.setBackgroundColor(when (variant) {
            "spotlight" -> Color.rgb(10, 11, 13)
            "aurora" -> Color.rgb(19, 16, 42)
            else -> Color.rgb(5, 13, 25)
        })
        // Without a profile nothing is featured. Otherwise it takes the first movie, then the
        // first series, then the first live entry, and stays null if all three lists are missing
        // or empty.
        val featured = if (profile == null) null else homeCatalog["movie"]?.firstOrNull()
            ?: homeCatalog["series"]?.firstOrNull() ?: homeCatalog["live"]?.firstOrNull()
        val art = ImageView(activity).apply {
            setImageResource(if (profile == null) R.drawable.glassy_hero else R.drawable.priva_shield)
            // With a profile but no artwork, the bundled shield is centred uncropped. The
            // signed-out hero image and real artwork fill the frame cropped.
            scaleType = if (profile != null && featured?.optBoolean("has_artwork") != true) {
                ImageView.ScaleType.CENTER_INSIDE
            } else ImageView.ScaleType.CENTER_CROP
            contentDescription = null
            // bindArtwork is only handed the view when has_artwork is true; in every other case
            // the bundled drawable set above stays.
            if (featured?.optBoolean("has_artwork") == true) bindArtwork(featured, this)
        }
        hero.addView(art, FrameLayout.LayoutParams(-1, -1))
        // The left-to-right gradient, from almost opaque to faint, keeps the white text readable
        // over the artwork.
        val copy = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.argb(230, 5, 13, 25), Color.argb(30, 5, 13, 25)),
            )
        }
        val greeting = if (profile != null) "Willkommen zurück, $profile" else "Willkommen bei PrivaPlayer"
        copy.addView(text(greeting, 16f))
        // optString returns an empty string rather than null for a missing name, so a featured
        // item without a name shows a blank title instead of a fallback.
        val title = featured?.optString("name") ?: if (profile == null) "Deine Inhalte. Ein Konto." else "Dein Fernsehabend"
        copy.addView(text(title, if (variant == "spotlight") 28f else 36f, true).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(4) })
        val line = if (profile == null) "Gerät verbinden · Profil wählen · Playlist auswählen"
        else "Live TV, Filme und Serien aus deiner gewählten Playlist"
        copy.addView(text(line, 14f))
        val actions = LinearLayout(activity)
        // The label and the click action below use the same three cases in the same order: play
        // the featured item, connect the device when signed out, or open the user's content.
        val actionLabel = when { featured != null -> "Abspielen"; profile == null -> "Gerät verbinden"; else -> "Meine Inhalte ansehen" }
        actions.addView(control(actionLabel) {
            if (featured != null) homeOpen?.invoke(featured)
            else if (profile == null) connect() else watch()
        }.apply { tag = "tv-watch" }, LinearLayout.LayoutParams(dp(245), dp(48)))
        // The playlist switcher appears only with a profile and takes the remaining row width
        // through weight 1.
        if (profile != null) actions.addView(control("Playlist: $playlist", choose).apply {
            tag = "tv-source"; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(0, dp(48), 1f).apply { leftMargin = dp(10) })
        copy.addView(actions, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
        hero.addView(copy, FrameLayout.LayoutParams(-1, -1))
        host.addView(hero, LinearLayout.LayoutParams(-1, dp(310)))
        renderQuickLinks(host)
        renderLiveCard(host)
        host.addView(text("Weiterschauen", 20f, true), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(14); bottomMargin = dp(8)
        })
        if (continued.isEmpty()) {
            host.addView(text(notice, 16f).apply { setTextColor(muted) })
        } else {
            val scroller = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
            val row = LinearLayout(activity)
            continued.forEach { item ->
                val progress = item.getJSONObject("progress")
                // Raising zero or negative durations to 1 keeps the division below from failing.
                // Example: duration 0 and position 30,000 give 30,000,000, which is then clamped
                // to 1000.
                val duration = progress.getLong("durationMs").coerceAtLeast(1L)
                val position = progress.getLong("positionMs")
                row.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(14), dp(14), dp(14))
                    background = surface(); isFocusable = true; isClickable = true
                    // The item id in the tag lets focus return to the same card after a rebuild.
                    // Cards with the same id share a tag, and findTag returns the first one.
                    tag = "tv-continue-${item.optString("id")}"
                    contentDescription = "${item.getString("name")} fortsetzen"
                    setOnClickListener { continuedOpen?.invoke(item) }
                    // This card uses a single surface rather than a state list, so the listener
                    // swaps the background by hand to show focus.
                    setOnFocusChangeListener { view, focused ->
                        view.background = surface(if (focused) Color.rgb(0, 106, 199) else Color.argb(220, 30, 43, 60))
                    }
                    val hasArtwork = item.optBoolean("has_artwork")
                    val artworkView = ImageView(activity).apply {
                        // The library icon is the placeholder. It stays at 28 dp without artwork
                        // and widens to full card width by 100 dp when artwork will be bound.
                        setImageDrawable(mobileNavIcon(activity, "library"))
                        contentDescription = null
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                    addView(
                        artworkView,
                        LinearLayout.LayoutParams(if (hasArtwork) -1 else dp(28), dp(if (hasArtwork) 100 else 28)),
                    )
                    if (hasArtwork) bindArtwork(item, artworkView)
                    addView(text(item.getString("name"), 16f, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
                        LinearLayout.LayoutParams(-1, dp(48)))
                    addView(ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                        // Multiplying by 1000 before dividing keeps the fraction in Long
                        // arithmetic. Example: 45,000 of 90,000 ms gives 500 out of 1000.
                        max = 1000; this.progress = (1000 * position / duration).toInt().coerceIn(0, 1000)
                        progressTintList = ColorStateList.valueOf(Color.rgb(32, 206, 252))
                    }, LinearLayout.LayoutParams(-1, dp(5)))
                    // The remaining minutes are rounded up and never go below zero. Example: 90,000
                    // ms left gives (90,000 + 59,999) / 60,000 = 2.
                    addView(text("Noch ${((maxOf(duration - position, 0L) + 59_999) / 60_000)} Min.", 14f).apply { setTextColor(muted) })
                }, LinearLayout.LayoutParams(dp(200), -2).apply { rightMargin = dp(12) })
            }
            scroller.addView(row); host.addView(scroller)
            // Offered only when at least one item is in progress; the tap goes to the callback
            // stored by setContinueWatching.
            host.addView(control("Alle begonnenen Inhalte") { continuedAll?.invoke() },
                LinearLayout.LayoutParams(-2, dp(48)).apply { topMargin = dp(12) })
        }
        renderCatalogRails(host, variant, true)
        // Restore focus to the view that held it before the rebuild
        focusedTag?.let { tag -> findTag(host, tag)?.requestFocus() }
    }

    /**
     * Same pattern as hero: keeps the host, and renderLibrary does nothing until it is set.
     */
    override fun library(host: LinearLayout) {
        libraryHost = host
        renderLibrary()
    }

    fun selectLibrary(kind: String) {
        libraryKind = if (kind == "series") "series" else "movie"
        renderLibrary()
    }

    /**
     * Rebuilds the library page for libraryKind: a header with the playlist switcher, kind tabs, a
     * featured banner, a row of that kind and a recently watched row.
     */
    private fun renderLibrary() {
        val host = libraryHost ?: return
        val focusedTag = currentFocusKey()
        host.removeAllViews()
        val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(text("Mediathek", 30f, true), LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(control("Playlist: $playlist", choose).apply { maxLines = 1 },
            LinearLayout.LayoutParams(dp(245), dp(48)))
        host.addView(header)

        val tabs = LinearLayout(activity)
        listOf("movie" to "Filme", "series" to "Serien").forEach { (kind, label) ->
            tabs.addView(control(label) {
                // The rebuild replaces the tabs, so the clicked button is detached; the new tab
                // with the same tag is looked up inside host and focused.
                selectLibrary(kind); findTag(host, "library-tab-$kind")?.requestFocus()
            }.apply { tag = "library-tab-$kind"; isSelected = libraryKind == kind },
                LinearLayout.LayoutParams(dp(105), dp(46)).apply { rightMargin = dp(8) })
        }
        tabs.addView(control("Kategorien") { browseLibrary?.invoke(libraryKind) },
            LinearLayout.LayoutParams(dp(140), dp(46)))
        host.addView(tabs, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10); bottomMargin = dp(12) })

        val items = homeCatalog[libraryKind].orEmpty()
        val featured = items.firstOrNull()
        // With no items of this kind, only the message is shown and the method returns early, so
        // focus is not restored.
        if (featured == null) {
            host.addView(text(
                if (profile == null) "Verbinde dein Konto und wähle dein Profil."
                else "Keine Inhalte geladen. Playlist auswählen oder Start erneut öffnen.",
                18f,
            ))
            return
        }
        val feature = FrameLayout(activity)
        val image = ImageView(activity).apply {
            setImageResource(R.drawable.priva_shield)
            scaleType = if (featured.optBoolean("has_artwork")) {
                ImageView.ScaleType.CENTER_CROP
            } else ImageView.ScaleType.CENTER_INSIDE
            if (featured.optBoolean("has_artwork")) bindArtwork(featured, this)
            contentDescription = null
        }
        feature.addView(image, FrameLayout.LayoutParams(-1, -1))
        feature.addView(View(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.rgb(3, 15, 24), Color.argb(45, 3, 15, 24)),
            )
        }, FrameLayout.LayoutParams(-1, -1))
        val copy = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(16), dp(18), dp(20))
        }
        // Shows the label at variant's position in DesignChoice.values.
        copy.addView(text(
            "DEIN MOMENT · ${DesignChoice.labels[DesignChoice.values.indexOf(variant)]}", 12f,
        ))
        copy.addView(text(featured.optString("name"), 34f, true).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        copy.addView(text(featured.optString("group_name", "Aus deiner Playlist"), 17f).apply {
            maxLines = 2
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(12) })
        copy.addView(control("Ansehen") { homeOpen?.invoke(featured) }.apply {
            // The tint swaps the button colour by focus: teal when focused, otherwise red.
            tag = "library-feature"; backgroundTintList = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                intArrayOf(Color.rgb(34, 107, 136), Color.rgb(237, 37, 76)),
            )
        }, LinearLayout.LayoutParams(dp(190), dp(48)))
        // The text block is fixed at 500 dp wide and pinned to the bottom-left of the banner.
        feature.addView(copy, FrameLayout.LayoutParams(dp(500), -2, Gravity.START or Gravity.BOTTOM))
        host.addView(feature, LinearLayout.LayoutParams(-1, dp(255)))

        val rowHeader = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        rowHeader.addView(
            text(if (libraryKind == "movie") "Filme für deinen Abend" else "Deine Serien", 22f, true),
            LinearLayout.LayoutParams(0, -2, 1f),
        )
        rowHeader.addView(control("Alle ansehen") { browseLibrary?.invoke(libraryKind) })
        host.addView(rowHeader, LinearLayout.LayoutParams(-1, dp(60)))
        // The featured item also appears as the first poster in this row.
        addLibraryRow(host, items, true)
        host.addView(text("Zuletzt angesehen", 22f, true), LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(22); bottomMargin = dp(12)
        })
        // "recent" is read from the same homeCatalog map as the kinds, and uses the wider
        // landscape tiles.
        val recent = homeCatalog["recent"].orEmpty()
        if (recent.isEmpty()) host.addView(text("Noch nichts in diesem Profil angesehen.", 16f))
        else addLibraryRow(host, recent, false)
        focusedTag?.let { tag -> findTag(host, tag)?.requestFocus() }
    }

    /**
     * Poster tiles are 120 by 155 dp, and other tiles 180 by 100 dp. Every tile opens its item
     * through homeOpen.
     */
    private fun addLibraryRow(host: LinearLayout, items: List<JSONObject>, poster: Boolean) {
        val row = LinearLayout(activity)
        items.forEach { item ->
            row.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; isFocusable = true; isClickable = true
                // The tag joins source_id and id, so the same id from two sources still gets
                // distinct focus keys.
                background = tabBackground(false); tag = "library-${item.optString("source_id")}-${item.optString("id")}"
                contentDescription = item.optString("name"); setOnClickListener { homeOpen?.invoke(item) }
                setPadding(dp(2), dp(2), dp(2), dp(8))
                addView(ImageView(activity).apply {
                    setImageResource(R.drawable.priva_shield)
                    contentDescription = null
                    scaleType = if (item.optBoolean("has_artwork")) {
                        ImageView.ScaleType.CENTER_CROP
                    } else ImageView.ScaleType.CENTER_INSIDE
                    if (item.optBoolean("has_artwork")) bindArtwork(item, this)
                }, LinearLayout.LayoutParams(-1, dp(if (poster) 155 else 100)))
                addView(text(item.optString("name"), 15f, true).apply {
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(6), dp(6), dp(6), 0)
                }, LinearLayout.LayoutParams(-1, dp(46)))
            }, LinearLayout.LayoutParams(dp(if (poster) 120 else 180), -2).apply { rightMargin = dp(12) })
        }
        host.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false; addView(row)
        })
    }

    /**
     * Null when nothing has focus or the focused view's tag is not a String.
     */
    private fun currentFocusKey(): String? = activity.currentFocus?.tag as? String
    /**
     * Searches depth-first in child order, checking each view before its children, and returns the
     * first view whose tag equals the given one.
     */
    private fun findTag(view: View, tag: String): View? {
        if (view.tag == tag) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) {
            findTag(view.getChildAt(i), tag)?.let { return it }
        }
        return null
    }

    /**
     * Builds the app shell, made of a navigation rail plus the content pane. It stores the pieces
     * in fields so applyShellLayout can rearrange them later, and returns them as a Frame.
     */
    fun frame(
        content: LinearLayout,
        navigate: (String) -> Unit,
        profile: () -> Unit,
        playlists: () -> Unit,
    ): Frame {
        val shell = LinearLayout(activity).apply { setBackgroundColor(Color.rgb(5, 13, 25)) }
        this.shell = shell; this.content = content
        val side = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(16), dp(12), dp(12))
            setBackgroundColor(Color.rgb(19, 28, 43))
        }
        side.addView(ImageView(activity).apply {
            setImageResource(R.drawable.priva_shield); contentDescription = "PrivaPlayer"
        }, LinearLayout.LayoutParams(dp(44), dp(48)))
        side.addView(text("PrivaPlayer", 20f, true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        val entries = listOf(
            "home" to "Start",
            "live" to "Live TV",
            "library" to "Mediathek",
            "series" to "Serien",
            "favorites" to "Favoriten",
            "search" to "Suche",
            "more" to "Einstellungen",
        )
        // LinkedHashMap keeps the entry order, so the map iterates in the same order as the rail
        // buttons.
        val buttons = LinkedHashMap<String, Button>()
        entries.forEach { (key, label) ->
            val button = control(label) { navigate(key) }
            // The series entry borrows the library icon.
            val icon = mobileNavIcon(activity, if (key == "series") "library" else key)
                .apply { setBounds(0, 0, dp(22), dp(22)) }
            button.setCompoundDrawables(icon, null, null, null)
            button.compoundDrawablePadding = dp(10); button.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            side.addView(button, LinearLayout.LayoutParams(-1, dp(48)).apply { bottomMargin = dp(6) })
            buttons[key] = button
        }
        val profileButton = control("Profil wählen", profile).apply {
            contentDescription = "Profil wählen"
        }
        navigationProfile = profileButton
        side.addView(profileButton, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(14) })
        val sidebarScroll = ScrollView(activity).apply { addView(side) }
        val rail = LinearLayout(activity).apply { addView(sidebarScroll, LinearLayout.LayoutParams(-1, -1)) }
        // The 175 dp width set here is replaced at once by applyShellLayout below, which uses 195
        // dp for a side rail.
        shell.addView(rail, LinearLayout.LayoutParams(dp(175), -1))
        shell.addView(content, LinearLayout.LayoutParams(0, -1, 1f))
        navigationRail = rail; navigationBody = side; navigationButtons = buttons
        // Runs the relayout straight away, so the shell already matches the current
        // navigationLayout and the "more" button label becomes "Mehr".
        applyShellLayout()
        return Frame(shell, rail, buttons)
    }

    /**
     * Lays the shell out as a side rail when navigationLayout is "sidebar", and as a top bar
     * otherwise. It can run any number of times, since it re-parents the same body each time.
     */
    private fun applyShellLayout() {
        val verticalRail = navigationLayout == "sidebar"
        // Set before the null checks, so the orientation changes even when the rail has not been
        // built.
        shell?.orientation = if (verticalRail) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        val rail = navigationRail ?: return
        val body = navigationBody ?: return
        rail.layoutParams = LinearLayout.LayoutParams(
            if (verticalRail) dp(195) else LinearLayout.LayoutParams.MATCH_PARENT,
            if (verticalRail) LinearLayout.LayoutParams.MATCH_PARENT else dp(72),
        )
        content?.layoutParams = if (verticalRail) {
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        } else {
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        (body.parent as? android.view.ViewGroup)?.removeView(body)
        rail.removeAllViews()
        body.orientation = if (verticalRail) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        body.gravity = Gravity.CENTER_VERTICAL
        if (verticalRail) {
            rail.addView(ScrollView(activity).apply { addView(body) }, LinearLayout.LayoutParams(-1, -1))
        } else {
            rail.addView(HorizontalScrollView(activity).apply {
                isHorizontalScrollBarEnabled = false; addView(body)
            }, LinearLayout.LayoutParams(-1, -1))
        }
        // Every body child gets a 48 dp slot, including the logo and title. They fill the width in
        // a side rail and wrap their content in a top bar, with margins along the flow direction.
        for (index in 0 until body.childCount) {
            body.getChildAt(index).layoutParams = LinearLayout.LayoutParams(
                if (verticalRail) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(48),
            ).apply { if (verticalRail) bottomMargin = dp(6) else rightMargin = dp(8) }
        }
        body.background = surface()
        // Child 1 is the "PrivaPlayer" title added in frame; here it is set visible in both
        // layouts.
        body.getChildAt(1)?.visibility = View.VISIBLE
        navigationProfile?.text = "Profil wählen"
        // Relabels each button from this table, which differs from frame's list only by "Mehr" for
        // "more". A key missing from the table falls back to the key itself.
        navigationButtons.forEach { (key, button) ->
            val label = mapOf(
                "home" to "Start", "live" to "Live TV", "library" to "Mediathek",
                "series" to "Serien", "favorites" to "Favoriten", "search" to "Suche", "more" to "Mehr",
            )[key] ?: key
            button.contentDescription = label; button.text = label
            button.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        }
    }

    /**
     * Restyles a technical screen after the superclass. Button extends TextView, so buttons get
     * both the text size and the focus-aware background. The recursive call goes through this
     * override, so the superclass styling runs again for every nested group.
     */
    override fun styleTechnical(host: android.view.ViewGroup) {
        super.styleTechnical(host)
        for (index in 0 until host.childCount) {
            val view = host.getChildAt(index)
            if (view is TextView) view.textSize = 17f
            if (view is Button) {
                view.background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), surface(Color.rgb(34, 107, 136)))
                    addState(intArrayOf(), surface())
                }
                view.minHeight = dp(48)
            }
            if (view is android.view.ViewGroup) styleTechnical(view)
        }
    }

    /**
     * sidebar holds the outer rail, not the inner body that applyShellLayout moves between scroll
     * containers.
     */
    data class Frame(val view: View, val sidebar: LinearLayout, val buttons: Map<String, Button>)
}
