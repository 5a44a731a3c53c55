/*
 * The accessibility service behind the bubble: while an app of Store.readingApps is in front and the bubble
 * is not hidden, it shows a BubbleView in an accessibility overlay window, and removes it when another app
 * comes to the front. Tap toggles playback, drag moves the window, double tap hides the bubble for good.
 */
package com.renratia.narrator.bubble

import android.accessibilityservice.AccessibilityService
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.media3.common.Player
import com.renratia.narrator.data.Store
import com.renratia.narrator.player.Voice

class BubbleService : AccessibilityService() {
    private var bubble: BubbleView? = null
    private val wm by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private val lp by lazy {
        WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.LEFT; y = resources.displayMetrics.heightPixels / 3 }
    }
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) { bubble?.playing = isPlaying }
    }

    override fun onServiceConnected() {
        Voice.connect(this) { it.addListener(listener) }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // Our own screen coming to the front neither shows nor removes the bubble.
        if (pkg == packageName) return
        if (pkg in Store.readingApps && !Store.bubbleHidden) show() else hide()
    }

    private fun show() {
        val v = bubble ?: BubbleView(this).also { v ->
            var fromX = 0; var fromY = 0
            v.onTap = { Voice.toggle() }
            v.onDoubleTap = { Store.bubbleHidden = true; hide() }
            v.onDragStart = { fromX = lp.x; fromY = lp.y }
            v.onDragMove = { dx, dy -> lp.x = fromX + dx.toInt(); lp.y = fromY + dy.toInt(); wm.updateViewLayout(v, lp) }
            wm.addView(v, lp)
            bubble = v
        }
        v.playing = Voice.isPlaying()
        v.pageText = Store.selectedBook?.let { Store.lastPage(it) }?.takeIf { it > 0 }?.toString() ?: "—"
    }

    private fun hide() {
        bubble?.let { wm.removeView(it) }
        bubble = null
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        hide()
        Voice.controller?.removeListener(listener)
        super.onDestroy()
    }
}
