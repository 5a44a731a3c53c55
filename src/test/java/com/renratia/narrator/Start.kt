/*
 * The start example (not part of the test run): starts the app as Android would, through Robolectric. It binds
 * PlaybackService for Voice, opens MainActivity, prints the screen's texts and the cached catalog, shows the
 * bubble over a reading app, and writes target/screen.png and target/bubble.png.
 */
package com.renratia.narrator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renratia.narrator.data.Store
import com.renratia.narrator.player.Voice
import com.renratia.narrator.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val fresh = Fresh()
    private val ui = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(fresh).around(ui)

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)) + n.children.flatMap(::texts)

    private fun png(v: View, name: String) {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target", name).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name (${v.width}x${v.height})")
    }

    @Test fun start() {
        var n = 0
        idleUntil { Voice.controller?.isConnected == true && (Store.catalogCache != null || ++n > 300) }
        println("player connected: ${Voice.controller?.isConnected}")
        println("screen: " + ui.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).joinToString(" | "))
        println("cached catalog: ${Store.catalogCache ?: "none (is the stand-in catalog server running?)"}")
        png(ui.activity.window.decorView, "screen.png")

        Store.readingApps = setOf("org.books")
        val bubble = bubbleService()("org.books").single()
        println("bubble shown over org.books: ${bubble.pageText}")
        bubble.measure(0, 0); bubble.layout(0, 0, bubble.measuredWidth, bubble.measuredHeight)
        png(bubble, "bubble.png")
    }
}
