// The start command (README): runs MainActivity in its host, Robolectric, against the account
// server stand-in, connects as a user would and writes a picture of the home screen to
// target/start.png. Run it with: mvn -B test -Dtest=StartApp
package com.privotor.alpha.server

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.privotor.alpha.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @Test
    fun start() {
        val server = AccountServer(0).start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val root = activity.window.decorView
            connect(activity, server.address)
            root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 960, 540)
            val bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote target/start.png: " + text(root).take(12).joinToString(" | "))
        } finally {
            server.stop()
        }
    }
}

/** Connects as a user would: the hero's "Gerät verbinden", the address typed in, then the profile at that index. */
fun connect(activity: MainActivity, address: String, profile: Int = 0) {
    val root = activity.window.decorView
    root.findViewWithTag<View>("tv-watch").performClick()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(address)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitFor { ShadowDialog.getLatestDialog() !== dialog }
    shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(profile)
    waitFor { "Profil wird abgeglichen …" !in text(root) }
}

/** Runs the main looper until the condition holds, for work that other threads post back. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The view and all views below it, depth first. */
fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** Every text that the view tree shows. */
fun text(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }
