/*
 * Builds a glass-styled catalog from JSON items inside the host layout: either a grid of cards or,
 * for live pages with neither a favorites nor a continued profile, a channel list with a preview
 * pane and a short guide. render rebuilds everything from the given items. In the live case it
 * calls live, which fills rows, creates preview and guide, and selects the first channel.
 * programmes later stores EPG entries, which schedule matches to a channel to find its current and
 * next programme for the rows, preview and guide. Artwork loading, opening and favoriting go
 * through the constructor callbacks.
 */
package com.privotor.alpha

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/** Gekachelter Katalog im Glas-Stil mit eigener Live-Ansicht. */
class GlassyCatalog(
    private val activity: Activity,
    private val host: LinearLayout,
    private val mobile: Boolean,
    private val artwork: (JSONObject, ImageView) -> Unit,
    private val open: (JSONObject) -> Unit,
    private val favorite: (JSONObject) -> Unit,
) {
    private val muted = Color.rgb(174, 191, 211)
    /**
     * Items from the last render call. live and showGuide read it, and the order of the channel
     * list follows it.
     */
    private var entries: List<JSONObject> = emptyList()
    /**
     * Programme objects from programmes. Until that is called this list is empty, so schedule
     * returns (null, null) for every channel.
     */
    private var epg: List<JSONObject> = emptyList()
    /**
     * Channel shown in the preview. markRows compares it with == against each row's item, and both
     * come from the same entries list.
     */
    private var selected: JSONObject? = null
    /**
     * Containers built by live. They stay null until a live page is rendered, and drawPreview and
     * drawGuide return early while they are null.
     */
    private var preview: LinearLayout? = null
    private var guide: LinearLayout? = null
    /**
     * Item/view pairs for the live channel rows, cleared on every render. markRows and programmes
     * use these pairs to update rows without rebuilding them.
     */
    private val rows = mutableListOf<Pair<JSONObject, LinearLayout>>()

    /**
     * Converts dp to pixels and truncates the result. For example, 12 dp at density 2.75 gives 33
     * px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Rounded 12 dp rectangle with a faint 1 dp outline. The default fill is a translucent dark
     * blue, and callers pass other colors for focus, selection or the LIVE badge.
     */
    private fun glass(color: Int = Color.argb(160, 27, 42, 61)) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(12).toFloat()
            setStroke(dp(1), Color.argb(55, 204, 225, 249))
        }

    /**
     * A StateListDrawable uses the first state that matches. Focused therefore wins over selected,
     * and the empty state set matches anything, so it must stay last.
     */
    private fun focusSurface() = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), glass(Color.rgb(32, 95, 124)))
        addState(intArrayOf(android.R.attr.state_selected), glass(Color.rgb(26, 66, 87)))
        addState(intArrayOf(), glass(Color.TRANSPARENT))
    }

    /**
     * Bold labels are white, and other labels use muted. Text is limited to two lines with an end
     * ellipsis, and several callers lower this to one line.
     */
    private fun label(text: String, size: Float, bold: Boolean) =
        TextView(activity).apply {
            this.text = text
            textSize = size
            setTextColor(if (bold) Color.WHITE else muted)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }

    private fun control(text: String, action: () -> Unit) = Button(activity).apply {
        this.text = text
        isAllCaps = false
        textSize = if (mobile) 12f else 15f
        setTextColor(Color.WHITE)
        // Both minimums are set to zero so buttons can shrink to their weighted or fixed layout
        // width instead of the default button size.
        minWidth = 0
        minimumWidth = 0
        background = focusSurface()
        setOnClickListener { action() }
    }

    /**
     * Stacks a placeholder text under a full-size ImageView. The text stays visible until the
     * artwork callback gives the image a drawable. height is in dp, and clipToOutline trims the
     * image to the rounded background.
     */
    private fun cover(item: JSONObject, height: Int) = FrameLayout(activity).apply {
        background = glass()
        clipToOutline = true
        addView(
            label("Bild nicht verfügbar", 12f, false).apply { gravity = android.view.Gravity.CENTER },
            FrameLayout.LayoutParams(-1, -1),
        )
        val image = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = null
        }
        addView(image, FrameLayout.LayoutParams(-1, -1))
        layoutParams = LinearLayout.LayoutParams(-1, dp(height))
        if (item.optBoolean("has_artwork")) artwork(item, image)
    }

    fun render(items: List<JSONObject>, page: ChannelPage) {
        entries = items
        host.removeAllViews()
        rows.clear()
        // An empty list is handled here before the live check, so live always sees at least one
        // entry.
        if (items.isEmpty()) {
            host.addView(label("Keine passenden Inhalte. Playlist oder Kategorie ändern.", 14f, false))
            return
        }
        if (page.kind == "live" && page.favoritesProfile == null && page.continuedProfile == null) {
            live()
            return
        }
        // Items fill rows left to right. For example, five items on a 4-column layout give one row
        // of four and one row of one.
        val columns = if (mobile) 2 else 4
        items.chunked(columns).forEach { chunk ->
            val row = LinearLayout(activity)
            chunk.forEach { item ->
                val card = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = focusSurface()
                    setPadding(dp(3), dp(3), dp(3), dp(6))
                    isFocusable = true
                    isClickable = true
                    contentDescription = "${item.optString("name")}: Details öffnen"
                    setOnClickListener { open(item) }
                }
                card.addView(cover(item, if (mobile) 120 else 112))
                card.addView(
                    label(item.optString("name"), if (mobile) 14f else 16f, true)
                        .apply { setPadding(0, dp(8), 0, 0) },
                    LinearLayout.LayoutParams(-1, dp(48)),
                )
                val metadata = item.optJSONObject("metadata")
                val year = metadata?.optString("year").orEmpty()
                val genre = metadata?.optString("genre").orEmpty()
                // Year and genre are joined with a dot, for example "2019 · Drama". If both are
                // blank, the subtitle falls back to the group name.
                val subtitle = listOf(year, genre).filter { it.isNotBlank() }.joinToString(" · ")
                    .ifBlank { item.optString("group_name") }
                card.addView(label(subtitle, if (mobile) 11f else 13f, false).apply { maxLines = 1 })
                if (page.continuedProfile != null) {
                    // Progress data is read from "progress" or else "value". If both are missing,
                    // position and duration become 0 and no line is added.
                    val state = item.optJSONObject("progress") ?: item.optJSONObject("value")
                    val position = state?.optLong("positionMs") ?: 0L
                    val duration = state?.optLong("durationMs") ?: 0L
                    // Shows remaining minutes, rounded up. Example: duration 600000 and position
                    // 90000 leave 510000 ms, and (510000 + 59999) / 60000 gives 9. If position is
                    // past the end, the result is clamped to 0.
                    if (duration > 0) card.addView(label("Noch ${(maxOf(duration - position, 0L) + 59_999) / 60_000} Min.", 11f, false))
                }
                card.addView(
                    control(if (page.favoritesProfile == null) "+ Meine Liste" else "Aus meiner Liste") { favorite(item) },
                    LinearLayout.LayoutParams(-1, dp(44)),
                )
                row.addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(10) })
            }
            // Adds weighted spacer views to pad a short last row, so its cards keep the same width
            // as cards in full rows.
            repeat(columns - chunk.size) { row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f)) }
            host.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })
        }
    }

    /**
     * On mobile, the preview sits above a list 330 dp tall. Otherwise a list 210 dp wide sits on
     * the left and the preview takes the rest of the width.
     */
    private fun live() {
        val body = LinearLayout(activity).apply { orientation = if (mobile) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL }
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(activity).apply { addView(list); isFillViewport = false }
        preview = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        if (mobile) {
            body.addView(preview, LinearLayout.LayoutParams(-1, -2))
            body.addView(scroll, LinearLayout.LayoutParams(-1, dp(330)).apply { topMargin = dp(16) })
        } else {
            body.addView(scroll, LinearLayout.LayoutParams(dp(210), dp(360)).apply { rightMargin = dp(18) })
            body.addView(preview, LinearLayout.LayoutParams(0, -2, 1f))
        }
        host.addView(body)
        entries.forEachIndexed { index, item ->
            val row = LinearLayout(activity).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(dp(10), dp(10), dp(10), dp(10))
                background = focusSurface()
                isFocusable = true
                isClickable = true
                contentDescription = "${item.optString("name")}: Vorschau auswählen"
                // Selecting a row redraws the preview, then updates the selected state of every
                // row.
                setOnClickListener {
                    selected = item
                    drawPreview()
                    markRows()
                }
            }
            // The row number is the position in entries, padded to two digits, for example "01".
            row.addView(label((index + 1).toString().padStart(2, '0'), 11f, false), LinearLayout.LayoutParams(dp(24), -2))
            val logo = ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = null
                setImageDrawable(mobileNavIcon(activity, "live"))
            }
            row.addView(logo, LinearLayout.LayoutParams(dp(32), dp(32)).apply { rightMargin = dp(8) })
            // The icon set above stays in place unless the item reports artwork.
            if (item.optBoolean("has_artwork")) artwork(item, logo)
            val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            texts.addView(label(item.optString("name"), if (mobile) 14f else 15f, true).apply { maxLines = 1 })
            // The tag lets programmes find this label and replace the group name with the current
            // programme title.
            texts.addView(label(item.optString("group_name"), 11f, false).apply { tag = "programme"; maxLines = 1 })
            row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
            list.addView(row, LinearLayout.LayoutParams(-1, dp(66)).apply { bottomMargin = dp(5) })
            rows.add(item to row)
        }
        guide = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = glass()
        }
        host.addView(guide, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
        // first() cannot throw here, because render already returned for an empty list.
        selected = entries.first()
        drawPreview()
        markRows()
        drawGuide()
    }

    /**
     * Parses ISO-like timestamps to epoch milliseconds. A trailing "Z" and a colon offset such as
     * "+02:00" become "+0000" and "+0200", the form SimpleDateFormat's Z pattern reads. The
     * pattern with milliseconds is tried first, then the one without, and the result is null if
     * neither matches.
     */
    private fun stamp(value: String): Long? {
        val normalized = value.replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        return listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ").firstNotNullOfOrNull { pattern ->
            try { SimpleDateFormat(pattern, Locale.US).parse(normalized)?.time } catch (_: Exception) { null }
        }
    }

    /**
     * Formats a timestamp as HH:mm in the device's default time zone. It returns an empty string
     * when the timestamp cannot be parsed.
     */
    private fun time(value: String) = stamp(value)?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it)) }.orEmpty()

    /**
     * Returns (current, next) programme for a channel, matched by source_id and channel_id against
     * the item's id. The list is sorted by start time, with unparsable starts last. A missing
     * start or end can never make a programme current, and a missing start can never make it next.
     */
    private fun schedule(item: JSONObject): Pair<JSONObject?, JSONObject?> {
        val now = System.currentTimeMillis()
        val programmes = epg
            .filter { it.optString("source_id") == item.optString("source_id") && it.optString("channel_id") == item.optString("id") }
            .sortedBy { stamp(it.optString("starts_at")) ?: Long.MAX_VALUE }
        return programmes.firstOrNull { (stamp(it.optString("starts_at")) ?: Long.MAX_VALUE) <= now && (stamp(it.optString("ends_at")) ?: 0L) > now } to
            programmes.firstOrNull { (stamp(it.optString("starts_at")) ?: 0L) > now }
    }

    /**
     * Setting isSelected lets focusSurface draw the selected background on the chosen row.
     */
    private fun markRows() = rows.forEach { (item, view) -> view.isSelected = item == selected }

    private fun drawPreview() {
        val item = selected ?: return
        val target = preview ?: return
        target.removeAllViews()
        val visual = cover(item, if (mobile) 190 else 210)
        visual.addView(
            label("LIVE", 11f, true).apply {
                setPadding(dp(10), dp(4), dp(10), dp(4))
                background = glass(Color.rgb(225, 48, 79))
            },
            FrameLayout.LayoutParams(-2, -2, android.view.Gravity.TOP or android.view.Gravity.START).apply {
                topMargin = dp(12); leftMargin = dp(12)
            },
        )
        visual.addView(control("▶ Sender ansehen") { open(item) }, FrameLayout.LayoutParams(dp(170), dp(48), android.view.Gravity.CENTER))
        target.addView(visual)
        val (now, next) = schedule(item)
        // The heading shows the current programme title, or the channel name when nothing is
        // airing.
        target.addView(label(now?.optString("title") ?: item.optString("name"), if (mobile) 21f else 25f, true).apply { setPadding(0, dp(12), 0, dp(6)) })
        target.addView(label(item.optString("name") + if (now == null) "" else " · ${time(now.optString("starts_at"))} – ${time(now.optString("ends_at"))}", 13f, false))
        now?.let {
            val start = stamp(it.optString("starts_at")) ?: 0L
            val end = stamp(it.optString("ends_at")) ?: start
            target.addView(
                ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 1000
                    // Elapsed share of the current programme, in thousandths. For example, 15
                    // minutes into a 60-minute slot gives 250. If the end is missing, end equals
                    // start and maxOf keeps the divisor at 1. coerceIn clamps times before the
                    // start or after the end.
                    progress = (((System.currentTimeMillis() - start).toDouble() / maxOf(end - start, 1L)) * 1000).toInt().coerceIn(0, 1000)
                    progressTintList = ColorStateList.valueOf(Color.rgb(38, 203, 246))
                },
                LinearLayout.LayoutParams(-1, dp(4)).apply { topMargin = dp(10); bottomMargin = dp(8) },
            )
        }
        // Shows the next programme if there is one. Otherwise it says that there is no data at
        // all, or that there is a current programme but no upcoming one.
        target.addView(label(next?.let { "Als Nächstes: ${time(it.optString("starts_at"))} · ${it.optString("title")}" } ?: if (now == null) "Keine Programmdaten für diesen Sender geladen." else "Weitere Programme im TV-Guide ansehen.", 12f, false))
        target.addView(LinearLayout(activity).apply { addView(control("♡ Merken") { favorite(item) }, LinearLayout.LayoutParams(0, dp(44), 1f)); addView(control("TV-Programm") { showGuide() }, LinearLayout.LayoutParams(0, dp(44), 1f)) })
    }

    private fun drawGuide() {
        val target = guide ?: return
        target.removeAllViews()
        target.addView(label("Dein Abend im Überblick", if (mobile) 18f else 21f, true))
        // Takes the first three channels, in entries order, that have a current or upcoming
        // programme. schedule runs again for each of them below.
        val available = entries.filter { schedule(it).let { pair -> pair.first != null || pair.second != null } }.take(3)
        if (available.isEmpty()) target.addView(label("Keine Programmdaten für diese Sender geladen.", 13f, false).apply { setPadding(0, dp(8), 0, 0) })
        available.forEach { item ->
            val (now, next) = schedule(item)
            // The button names the current title, or the next one if nothing is airing. Tapping it
            // selects that channel in the same way a row click does.
            target.addView(control("${item.optString("name")} · ${(now ?: next)?.optString("title")}") { selected = item; drawPreview(); markRows() })
        }
        target.addView(control("Programmführer öffnen") { showGuide() })
    }

    private fun showGuide() {
        // Lists every programme whose channel is in entries, in the order of epg. Programmes for
        // unknown channels are dropped.
        val listings = epg.mapNotNull { programme ->
            val channel = entries.firstOrNull { it.optString("source_id") == programme.optString("source_id") && it.optString("id") == programme.optString("channel_id") } ?: return@mapNotNull null
            "${channel.optString("name")} · ${time(programme.optString("starts_at"))}–${time(programme.optString("ends_at"))}\n${programme.optString("title")}"
        }.toTypedArray()
        AlertDialog.Builder(activity).setTitle("TV-Programm").setNegativeButton("Schließen", null).apply {
            // An empty list shows a message instead of items. Item clicks run an empty listener.
            if (listings.isEmpty()) setMessage("Für diese Sender sind keine Programmdaten geladen.") else setItems(listings) { _, _ -> }
        }.show()
    }

    fun programmes(value: List<JSONObject>) {
        epg = value
        // Only rows with a current programme get a new subtitle. Other rows keep their existing
        // text.
        rows.forEach { (item, view) -> schedule(item).first?.let { view.findViewWithTag<TextView>("programme").text = it.optString("title") } }
        // The preview is not rebuilt while focus is inside it, because removing its views would
        // take focus away from the button in use.
        if (preview?.hasFocus() != true) drawPreview()
        drawGuide()
    }
}
