/*
 * Keeps the home state that its subclasses render and builds the home blocks they share.
 * setHomeCatalog stores rows keyed movie, series, live and recent together with the open callback.
 * renderLiveCard and renderCatalogRails read these rows each time they draw, and the rails fall
 * back to the demo items with openDemo when no row has entries. setVariant picks the accent used
 * by links and rail titles, so it affects blocks drawn after it. Artwork is fetched from its URL
 * on a background thread and posted to the view.
 */
package com.privotor.alpha

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URL

import org.json.JSONObject

/** A fresh navigation icon for home, live, library, favorites, search and more. */
fun mobileNavIcon(activity: Activity, key: String): Drawable = activity.getDrawable(
    when (key) {
        "home" -> R.drawable.priva_icon_home
        "live" -> R.drawable.priva_icon_live
        "library" -> R.drawable.priva_icon_library
        "favorites" -> R.drawable.priva_icon_heart
        "search" -> R.drawable.priva_icon_search
        else -> R.drawable.priva_icon_more
    },
)!!.mutate()

/**
 * The shared home parts: quick links, live card and catalog rails, plus the state that the
 * layouts on top of it render from.
 */
abstract class MobileDesign(
    private val activity: Activity,
    private val items: List<JSONObject>,
    private val openDemo: (JSONObject) -> Unit,
    private val choose: () -> Unit,
    private val manage: () -> Unit,
    private val watch: () -> Unit,
    private val search: (String) -> Unit,
) {
    // Read by the settings page to mark the current choice; only setLayout changes it.
    var navigationLayout: String = "sidebar"
        private set
    // Replaced as a whole by setHomeCatalog; clearContinueWatching drops only its recent row.
    protected var homeCatalog: Map<String, List<JSONObject>> = emptyMap()
        private set
    protected var homeOpen: ((JSONObject) -> Unit)? = null
        private set
    private var variant: String = "glassy"

    abstract fun hero(host: LinearLayout)
    abstract fun setContext(profile: String?, playlist: String)
    abstract fun continueUnavailable()
    abstract fun setContinueWatching(items: List<JSONObject>, open: (JSONObject) -> Unit, all: () -> Unit)
    abstract fun library(host: LinearLayout)

    open fun setLayout(value: String) { navigationLayout = value }

    open fun setVariant(value: String) { variant = DesignChoice.canonical(value) }

    open fun setHomeCatalog(rows: Map<String, List<JSONObject>>, open: (JSONObject) -> Unit) {
        homeCatalog = rows; homeOpen = open
    }

    open fun clearContinueWatching() { homeCatalog = homeCatalog - "recent" }

    /** Direct children of a technical page get readable light text. */
    open fun styleTechnical(host: ViewGroup) {
        // Only direct children are recoloured; nested text keeps its colour.
        for (index in 0 until host.childCount) (host.getChildAt(index) as? TextView)?.setTextColor(Color.rgb(230, 238, 246))
    }

    /** Loads the item's artwork URL off the main thread and shows it in the view. */
    fun bindArtwork(item: JSONObject, view: ImageView) {
        // A blank artwork field returns from bindArtwork before any thread starts.
        val url = item.optString("artwork").ifBlank { return }
        Thread {
            // Any failure while loading or decoding leaves the image as it was.
            val bitmap = try { URL(url).openStream().use(BitmapFactory::decodeStream) } catch (e: Exception) { null }
            // Posting to the view sets the bitmap on the UI thread.
            if (bitmap != null) view.post { view.setImageBitmap(bitmap) }
        }.start()
    }

    // Any variant other than spotlight and aurora gets the blue of glassy.
    private fun accent() = when (variant) {
        "spotlight" -> Color.rgb(237, 37, 76)
        "aurora" -> Color.rgb(124, 92, 255)
        else -> Color.rgb(0, 106, 199)
    }

    // Converts dp to pixels: 48 at density 2.0 gives 96.
    private fun size(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    private fun card(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = size(8).toFloat() }

    private fun label(value: String, size: Float, bold: Boolean = false) = TextView(activity).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun link(title: String, color: Int, action: () -> Unit) = Button(activity).apply {
        text = title; isAllCaps = false; setTextColor(Color.WHITE); background = card(color); setOnClickListener { action() }
    }

    fun renderQuickLinks(host: LinearLayout) {
        val row = LinearLayout(activity)
        // Four buttons with weight 1 and zero width share the row equally.
        listOf("Live TV" to watch, "Suche" to { search("") }, "Playlist" to choose, "Verwalten" to manage).forEach { (title, action) ->
            row.addView(link(title, accent(), action), LinearLayout.LayoutParams(0, size(48), 1f).apply { rightMargin = size(8) })
        }
        host.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = size(14) })
    }

    fun renderLiveCard(host: LinearLayout) {
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(size(14), size(12), size(14), size(12)); background = card(Color.argb(220, 30, 43, 60))
        }
        card.addView(label("Jetzt live", 18f, true))
        // Shows at most three live channels; with none, a hint line is shown instead.
        val channels = homeCatalog["live"].orEmpty().take(3)
        if (channels.isEmpty()) card.addView(label("Noch keine Sender geladen.", 14f))
        channels.forEach { channel -> card.addView(link("▶ ${channel.optString("name")}", accent()) { homeOpen?.invoke(channel) }) }
        host.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = size(14) })
    }

    fun renderCatalogRails(host: LinearLayout, variant: String, tv: Boolean) {
        // Only rows with entries become rails. If no row has any, one Entdecken rail shows the
        // demo items, which open through openDemo; with only films loaded, a single Filme rail
        // appears.
        val rails = listOf("movie" to "Filme", "series" to "Serien", "live" to "Live TV")
            .map { (kind, title) -> Triple(title, homeCatalog[kind].orEmpty(), homeOpen) }
            .filter { it.second.isNotEmpty() }
            .ifEmpty { listOf(Triple("Entdecken", items, openDemo)) }
        // The variant argument, not the stored field, decides the title colour: white for glassy,
        // the accent otherwise.
        rails.forEach { (title, entries, open) ->
            host.addView(label(title, 20f, true).apply { setTextColor(if (variant == "glassy") Color.WHITE else accent()) },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = size(18); bottomMargin = size(8) })
            val row = LinearLayout(activity)
            entries.forEach { item ->
                row.addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL; isFocusable = true; isClickable = true; background = card(Color.argb(160, 27, 42, 61))
                    // The click opens the item through the rail's callback, and AppTest finds
                    // cards by this content description.
                    contentDescription = "${item.optString("name")}: Details öffnen"; setOnClickListener { open?.invoke(item) }
                    val image = ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = null
                        val demo = item.optString("drawable")
                        // Demo items resolve their drawable by name; other items show priva_shield
                        // until downloaded artwork replaces it.
                        if (demo.isNotEmpty()) setImageResource(activity.resources.getIdentifier(demo, "drawable", activity.packageName))
                        else setImageResource(R.drawable.priva_shield)
                    }
                    // TV sizes are larger: a 100 dp image and a 180 dp card, against 80 and 140.
                    addView(image, LinearLayout.LayoutParams(-1, size(if (tv) 100 else 80)))
                    // Only items flagged has_artwork start a download.
                    if (item.optBoolean("has_artwork")) bindArtwork(item, image)
                    addView(label(item.optString("name"), 15f, true), LinearLayout.LayoutParams(-1, size(46)))
                }, LinearLayout.LayoutParams(size(if (tv) 180 else 140), -2).apply { rightMargin = size(12) })
            }
            host.addView(HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false; addView(row) })
        }
    }
}
