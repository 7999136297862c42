/*
 * Drives MainActivity under Robolectric against an AccountServer started before and stopped after
 * each test. It clicks views found by text or content description and answers dialogs through
 * Robolectric shadows. Helpers build the common journeys: connected launches and picks a profile,
 * play opens the hero's title and waits until audio tracks are listed, and watch advances the main
 * looper clock before closing so a later position is recorded. Because MainActivity does its
 * server work on background threads, each step waits with waitFor before the next check.
 * Activities launched in one test share preferences, which is how restarts and a second device are
 * tried.
 */
package com.privotor.alpha

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.privotor.alpha.server.AccountServer
import com.privotor.alpha.server.connect
import com.privotor.alpha.server.text
import com.privotor.alpha.server.views
import com.privotor.alpha.server.waitFor
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Each job through MainActivity as the app joins its parts, against the account server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private lateinit var server: AccountServer

    @Before fun up() { server = AccountServer(0).start() }
    @After fun down() = server.stop()

    /**
     * setup() drives the activity through create, start and resume, so the first page is drawn on
     * return.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun connected(profile: Int = 0) = launch().also { connect(it, server.address, profile) }
    private val MainActivity.root: View get() = window.decorView
    private fun MainActivity.has(value: String) = value in text(root)
    private fun MainActivity.click(label: String) {
        // Picks the first view whose text or content description equals the label; if none
        // matches, it throws NoSuchElementException.
        views(root).first { (it as? TextView)?.text?.toString() == label || it.contentDescription == label }.performClick()
        waitFor { true }
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Clicks the first list item whose text contains the label.
     */
    private fun choose(label: String) = shadowOf(dialog()).run { clickOnItem(items.indexOfFirst { it.toString().contains(label) }) }.also { waitFor { true } }
    private fun press(button: Int) { dialog().getButton(button).performClick(); waitFor { true } }
    private fun dialogText() = shadowOf(dialog()).message?.toString().orEmpty()

    /** Opens the hero's featured title on Start; returns the hero's button, which the next redraw replaces. */
    private fun MainActivity.openFeatured(): View {
        // After returning to Start, the hero's watch button is found by its tv-watch tag.
        navigate("Start"); return root.findViewWithTag<View>("tv-watch").also { it.performClick(); waitFor { true } }
    }

    /** Opens the hero's featured title (settling a conflict first when keep is given) and plays it. */
    private fun MainActivity.play(keep: Boolean? = null) {
        val hero = openFeatured()
        // The sync after the choice redraws the hero when it ends: wait for it before playing.
        if (keep != null) { press(if (keep) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE); waitFor { !hero.isAttachedToWindow } }
        press(AlertDialog.BUTTON_POSITIVE)
        // Playback counts as ready once the audio label names a track instead of keine Spur.
        waitFor { text(root).any { it.startsWith("Audio: ") && it != "Audio: keine Spur" } }
    }

    /** Plays for some minutes, leaves the player and waits for the text that the sync after it shows. */
    private fun MainActivity.watch(minutes: Long, expect: String, keep: Boolean? = null) {
        play(keep)
        // Advancing the main looper clock moves the player position by that many minutes before
        // Schließen records it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        click("Schließen")
        waitFor { has(expect) }
    }
    private fun MainActivity.navigate(label: String) = click(label)
    private fun MainActivity.switchTo(profile: String) {
        // Waits for the profile dialog, since it opens only after the server answers.
        click("Profil wählen"); waitFor { shadowOf(dialog()).title == "Profil wählen" }; choose(profile)
        waitFor { has("Willkommen zurück, $profile") }
    }

    @Test
    fun startShowsTheFrameAndTheNoProfileHeroAndRefusesAnEmptyAddress() {
        val activity = launch()
        assertTrue(text(activity.root).containsAll(listOf("Start", "Live TV", "Mediathek", "Serien", "Favoriten", "Suche", "Mehr", "Profil wählen",
            "Willkommen bei PrivaPlayer", "Deine Inhalte. Ein Konto.", "Gerät verbinden", "Horizonte")))
        // Without a server the demo card opens the connect prompt; its positive button leads to
        // the address dialog, which refuses an empty field.
        activity.click("Horizonte: Details öffnen")
        assertEquals("Verbinde dein Konto, um Inhalte abzuspielen.", dialogText())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Gerät verbinden", shadowOf(dialog()).title)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Bitte die Serveradresse eingeben.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun connectGreetsTheChosenProfileEachPageOpensAndTheProfileIsKept() {
        val activity = connected()
        assertTrue(activity.has("Willkommen zurück, Anna") && activity.has("Nordlicht"))
        mapOf("Live TV" to "Nachrichten 24", "Mediathek" to "Filme für deinen Abend", "Serien" to "Deine Serien", "Suche" to "Suchen",
            "Favoriten" to "Keine passenden Inhalte. Playlist oder Kategorie ändern.", "Mehr" to "Einstellungen", "Start" to "Willkommen zurück, Anna",
        ).forEach { (page, shown) -> activity.navigate(page); assertTrue(page, activity.has(shown)) }
        activity.switchTo("Ben")
        // A fresh activity reads the stored server and profile and greets without a choice.
        val again = launch()
        waitFor { again.has("Willkommen zurück, Ben") }
    }

    @Test
    fun aPlaylistFiltersEveryPage() {
        val activity = connected()
        // Choosing a playlist changes the context label and the home rows; the live page then
        // lacks the other playlist's channel.
        activity.click("Playlist: Alle Playlists"); choose("Sport & News")
        assertTrue(activity.has("Playlist: Sport & News") && activity.has("Wüstenwind"))
        activity.navigate("Live TV")
        assertTrue(activity.has("Nachrichten 24") && !activity.has("Kinokanal"))
    }

    @Test
    fun theLibraryShowsEachKindAndBrowsesItInTheGrid() {
        val activity = connected()
        activity.navigate("Mediathek")
        assertTrue(activity.has("DEIN MOMENT · Glassy") && activity.has("Tiefsee"))
        val watchTint = activity.root.findViewWithTag<View>("library-feature").backgroundTintList!!
        // The feature button's tint must differ when it has focus.
        assertNotEquals(watchTint.defaultColor, watchTint.getColorForState(intArrayOf(android.R.attr.state_focused), 0))
        activity.root.findViewWithTag<View>("library-tab-series").performClick(); assertTrue(activity.has("Deine Serien") && activity.has("Hafenwache") && !activity.has("Tiefsee"))
        activity.click("Alle ansehen")
        val cards = views(activity.root).filter { it.contentDescription?.endsWith(": Details öffnen") == true }
        // Alle ansehen on the series tab shows exactly two cards.
        assertEquals(2, cards.size)
        assertEquals(4, (cards[0].parent as LinearLayout).childCount)
    }

    @Test
    fun liveTvPreviewsTheChosenChannelWithWhatAirsNow() {
        val activity = connected()
        activity.navigate("Live TV")
        assertTrue(activity.has("Tagesüberblick") && text(activity.root).any { it.startsWith("Als Nächstes: ") && it.endsWith("Wetter und Verkehr") })
        activity.click("Kinokanal: Vorschau auswählen")
        assertTrue(activity.has("Der lange Sommer") && text(activity.root).any { it.startsWith("Als Nächstes: ") && it.endsWith(" · Nachtkino") })
        activity.click("TV-Programm")
        assertEquals(6, shadowOf(dialog()).items.size)
    }

    @Test
    fun favouritesAreAddedAndRemovedPerProfile() {
        val activity = connected()
        // The last child of the Tiefsee card is then clicked; on a grid page favorite() adds
        // rather than removes.
        activity.navigate("Mediathek"); activity.click("Alle ansehen")
        (views(activity.root).first { it.contentDescription == "Tiefsee: Details öffnen" } as LinearLayout).run { getChildAt(childCount - 1).performClick() }
        activity.navigate("Favoriten")
        assertTrue(activity.has("Tiefsee") && activity.has("Aus meiner Liste") && !activity.has("Nordlicht"))
        activity.click("Aus meiner Liste")
        // On the favourites page the same action removes the title and redraws the empty page.
        assertTrue(activity.has("Keine passenden Inhalte. Playlist oder Kategorie ändern."))
    }

    @Test
    fun searchListsMatchesAndRefusesAnEmptyQuery() {
        val activity = connected()
        activity.navigate("Suche"); activity.click("Suchen")
        assertEquals("Bitte einen Suchbegriff eingeben.", ShadowToast.getTextOfLatestToast())
        // The first EditText on the search page is the query field.
        views(activity.root).filterIsInstance<EditText>().first().setText("krimi"); activity.click("Suchen")
        assertTrue(activity.has("Hafenwache") && !activity.has("Orbit"))
    }

    @Test
    fun designAndLayoutAreKeptAcrossARestart() {
        val activity = launch()
        activity.navigate("Mehr"); activity.click("Aurora"); activity.click("Oben")
        val again = launch()
        again.navigate("Mehr")
        assertTrue(again.has("● Aurora") && again.has("● Oben"))
        // The top layout makes the content root's first child vertical.
        assertEquals(LinearLayout.VERTICAL, (again.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout).orientation)
    }

    @Test
    fun detailsOfferTheTrailerOnlyWhenItIsValidAndTrackChoicesAreKeptPerProfile() {
        val activity = connected()
        activity.navigate("Mediathek"); activity.click("Alle ansehen"); activity.click("Tiefsee: Details öffnen")
        // Tiefsee offers neither a trailer button nor trailer text.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_NEUTRAL).isShown || dialogText().contains("Trailer"))
        press(AlertDialog.BUTTON_NEGATIVE)
        activity.click("Nordlicht: Details öffnen")
        assertTrue(dialogText().endsWith("Trailer: Nordlicht – Trailer\nTrailer: Studio Nord"))
        press(AlertDialog.BUTTON_POSITIVE)
        waitFor { activity.has("Audio: Deutsch") && activity.has("Untertitel: Deutsch") }
        activity.click("Untertitel: Deutsch"); choose("English SDH")
        activity.click("Audio: Deutsch"); choose("2. Englisch")
        assertTrue(activity.has("Audio: Englisch") && activity.has("Untertitel: Englisch"))
        // Track choices of the first profile must not carry over to the second, which stays
        // automatic, and must return when the first is chosen again.
        activity.switchTo("Ben"); activity.play()
        assertTrue(activity.has("Audio: Deutsch") && text(activity.root).any { it.endsWith("Lokal bevorzugt: Audio Automatisch · Untertitel Automatisch") })
        activity.switchTo("Anna"); activity.play()
        assertTrue(activity.has("Audio: Englisch") && activity.has("Untertitel: Englisch"))
    }

    @Test
    fun leavingRecordsTheResumePointThatContinueWatchingShowsAndPlayingResumes() {
        val activity = connected()
        // Watching 30 minutes leaves Noch 60 Min., so the title runs 90 minutes; the next watch
        // resumes at 30 and adds 1, leaving 59.
        activity.watch(30, "Noch 60 Min.")
        assertTrue(views(activity.root).any { it.contentDescription == "Nordlicht fortsetzen" })
        activity.watch(1, "Noch 59 Min.")
        // Five minutes on a live channel leave the title's point alone, since live playback
        // records none, so one more minute gives 58.
        activity.click("▶ Nachrichten 24"); waitFor { activity.has("Audio: Deutsch") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); activity.click("Schließen")
        activity.watch(1, "Noch 58 Min.")
        activity.click("Alle begonnenen Inhalte")
        // Only the one started title appears in the continue grid.
        assertEquals(listOf("Nordlicht: Details öffnen"), views(activity.root).mapNotNull { it.contentDescription?.toString() }.filter { it.endsWith("öffnen") })
        assertTrue(activity.has("Noch 58 Min."))
        activity.navigate("Mediathek")
        assertTrue(activity.has("Zuletzt angesehen") && !activity.has("Noch nichts in diesem Profil angesehen."))
    }

    @Test
    fun progressSyncsBetweenDevicesAndAConflictIsSettledEitherWay() {
        val first = connected()
        first.watch(30, "Noch 60 Min.")
        val preferences = first.getSharedPreferences("privaplayer", 0)
        val device = preferences.getString("device", null)
        // A different device id before launching makes the second activity a separate device with
        // its own store for the same profile.
        preferences.edit().putString("device", "second-device").commit()
        val second = launch()
        waitFor { second.has("Noch 60 Min.") }
        // The original id is put back so the first activity uses it when it selects a profile
        // again.
        preferences.edit().putString("device", device).commit()
        first.watch(10, "Noch 50 Min.")
        // The second resumes from its own 30 and reaches 35 while the account holds 40 from the
        // first, so a conflict arises whose buttons show 35 and 40 minutes.
        second.watch(5, "Noch 55 Min.")
        second.navigate("Mehr"); assertTrue(second.has("Sync: 1 Konflikt(e). Betroffenen Film öffnen und einen Stand wählen."))
        second.openFeatured()
        assertEquals("Dieses Gerät: 35 Min.", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Konto: 40 Min.", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).text)
        // Keeping this device's 35 and watching one minute gives 36, Noch 54 Min., which the first
        // activity picks up after reselecting the profile.
        second.watch(1, "Noch 54 Min.", keep = true)
        first.switchTo("Anna"); waitFor { first.has("Noch 54 Min.") }
        first.watch(5, "Noch 49 Min.")
        // The first reaches 41 and the second 46, so they conflict again. The first negative press
        // keeps the account's 41, the second closes the details, and one more minute gives 42.
        second.watch(10, "Noch 44 Min.")
        second.openFeatured()
        press(AlertDialog.BUTTON_NEGATIVE); waitFor { second.has("Noch 49 Min.") }
        press(AlertDialog.BUTTON_NEGATIVE)
        second.watch(1, "Noch 48 Min.")
        second.navigate("Mehr"); assertTrue(second.has("Sync: Konto-Fortschritt abgeglichen."))
        // Stopping the server before closing makes the sync after playback fail, which shows the
        // unavailable message.
        second.play(); server.stop(); second.click("Schließen")
        waitFor { second.has("Weiterschauen derzeit nicht erreichbar. Start erneut öffnen.") }
    }
}
