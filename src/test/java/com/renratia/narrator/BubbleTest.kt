/*
 * BubbleService as the system runs it, and the controls driven by MotionEvents.
 */
package com.renratia.narrator

import android.content.ContextWrapper
import android.graphics.Typeface
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renratia.narrator.bubble.BubbleView
import com.renratia.narrator.bubble.Glass
import com.renratia.narrator.bubble.GlassSlider
import com.renratia.narrator.bubble.GlassToggle
import com.renratia.narrator.data.Store
import com.renratia.narrator.player.Voice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BubbleTest {
    @get:Rule val fresh = Fresh()
    private val t0 = SystemClock.uptimeMillis()

    private fun touch(v: View, action: Int, at: Long, x: Float = 10f, y: Float = 10f) =
        v.onTouchEvent(MotionEvent.obtain(t0, t0 + at, action, x, y, 0))
    private fun tap(v: View, at: Long) { touch(v, MotionEvent.ACTION_DOWN, at); touch(v, MotionEvent.ACTION_UP, at + 50) }
    private fun idle(ms: Long) { var n = 0; idleUntil { ++n > ms / 10 } }

    @Test fun bubbleShowsOverReadingAppsOnly() {
        Store.readingApps = setOf("org.books"); Store.selectedBook = "b"; Store.saveLastPage("b", 12)
        val front = bubbleService()
        assertEquals("12", front("org.books").single().pageText)
        assertEquals(1, front(fresh.app.packageName).size)
        assertEquals(0, front("org.other").size)
        Store.bubbleHidden = true
        assertEquals(0, front("org.books").size)
    }

    @Test fun bubbleGestures() {
        Store.readingApps = setOf("org.books")
        val front = bubbleService()
        idleUntil { Voice.controller != null }
        val v = front("org.books").single()
        assertEquals("—", v.pageText)
        // Drag: the window follows the finger's total movement.
        val lp = v.layoutParams as WindowManager.LayoutParams
        val (x, y) = lp.x to lp.y
        touch(v, MotionEvent.ACTION_DOWN, 0); touch(v, MotionEvent.ACTION_MOVE, 20, 60f, 90f); touch(v, MotionEvent.ACTION_UP, 30, 60f, 90f)
        val moved = v.layoutParams as WindowManager.LayoutParams
        assertEquals(x + 50 to y + 80, moved.x to moved.y)
        // Tap: playback starts, and the glyph follows the player.
        Voice.controller!!.run { repeatMode = Player.REPEAT_MODE_ONE; setMediaItem(MediaItem.fromUri(Uri.fromFile(wav(fresh.app.cacheDir, "1.wav")))); prepare() }
        tap(v, 1000)
        idleUntil { v.playing }
        // Double tap hides the bubble for good.
        tap(v, 2000); tap(v, 2100)
        assertTrue(Store.bubbleHidden)
        assertEquals(0, front(fresh.app.packageName).size)
    }

    @Test fun bubbleViewTellsTapDoubleTapAndDrag() {
        val v = BubbleView(fresh.app)
        val seen = mutableListOf<String>()
        v.onTap = { seen += "tap" }; v.onDoubleTap = { seen += "double" }
        v.onDragStart = { seen += "start" }; v.onDragMove = { dx, dy -> seen += "move $dx $dy" }; v.onDragEnd = { seen += "end" }
        tap(v, 0); idle(400)
        tap(v, 1000); tap(v, 1100); idle(400)
        touch(v, MotionEvent.ACTION_DOWN, 2000); touch(v, MotionEvent.ACTION_MOVE, 2010, 12f, 12f)
        touch(v, MotionEvent.ACTION_MOVE, 2020, 50f, 10f); touch(v, MotionEvent.ACTION_MOVE, 2030, 60f, 30f)
        touch(v, MotionEvent.ACTION_UP, 2040, 60f, 30f)
        assertEquals(listOf("tap", "double", "start", "move 40.0 0.0", "move 50.0 20.0", "end"), seen)
    }

    @Test fun sliderAndToggleReportOnlyChanges() {
        val s = GlassSlider(fresh.app).apply { layout(0, 0, 222, 26) }
        val values = mutableListOf<Float>()
        s.onChange = { values += it }
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 61f, MotionEvent.ACTION_MOVE to 61f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to -5f))
            touch(s, action, 0, x)
        assertEquals(listOf(0.25f, 1f), values)
        val g = GlassToggle(fresh.app)
        val flips = mutableListOf<Boolean>()
        g.onChange = { flips += it }
        touch(g, MotionEvent.ACTION_DOWN, 0); touch(g, MotionEvent.ACTION_UP, 10); g.checked = false; touch(g, MotionEvent.ACTION_UP, 20)
        assertEquals(listOf(true, true), flips)
    }

    @Test fun glassFontMapsWeightsAndFallsBack() {
        assertSame(ResourcesCompat.getFont(fresh.app, R.font.cairo_600), Glass.font(fresh.app, 650))
        assertSame(ResourcesCompat.getFont(fresh.app, R.font.cairo_700), Glass.font(fresh.app, 800))
        val broken = object : ContextWrapper(fresh.app) { override fun getResources() = throw IllegalStateException() }
        assertSame(Typeface.DEFAULT, Glass.font(broken, 401))
    }
}
