/*
 * Test helper. Robolectric keeps the app's objects from one test to the next, so before each test this rule
 * points Store at the new app's preferences and drops Voice's controller, then does the system's part for
 * PlaybackService: creates it and hands its binder to the bind that Voice makes. Also a looper pump, a WAV
 * writer for the player tests and a starter for BubbleService.
 */
package com.renratia.narrator

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.renratia.narrator.bubble.BubbleService
import com.renratia.narrator.bubble.BubbleView
import com.renratia.narrator.data.Store
import com.renratia.narrator.player.PlaybackService
import com.renratia.narrator.player.Voice
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

class Fresh : ExternalResource() {
    val app: App = ApplicationProvider.getApplicationContext()
    lateinit var service: PlaybackService

    override fun before() {
        Store::class.java.getDeclaredField("p").apply { isAccessible = true }.set(null, app.getSharedPreferences("narrator", Context.MODE_PRIVATE))
        for (f in listOf("controller", "future")) Voice::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        service = Robolectric.setupService(PlaybackService::class.java)
        bind(true)
    }

    /** Hands the service's binder to the next bind, or none, which fails the controller's connection. */
    fun bind(on: Boolean) {
        val cn = ComponentName(app, PlaybackService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(cn, if (on) service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)) else null)
    }

    // Media3 keeps sessions in a process-wide map: the next test's service needs this one's released.
    override fun after() = service.onDestroy()
}

/** Moves the paused main looper's clock until [done] holds, for at most 10 s of real time. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(1)
    }
}

/** Writes a 3 s mono 16-bit PCM WAV of silence at 8 kHz, which the player reads without a decoder. */
fun wav(dir: File, name: String): File {
    val size = 48_000
    val b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(8000).putInt(16_000).putShort(2).putShort(16).put("data".toByteArray()).putInt(size)
    return File(dir, name).apply { writeBytes(b.array()) }
}

/** Starts BubbleService as the system does, and returns a sender of "app in front" events that answers with the
 *  bubbles shown. */
fun bubbleService(): (String) -> List<BubbleView> {
    val s = Robolectric.setupService(BubbleService::class.java)
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(s)
    val wm = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java))
    return { pkg ->
        s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        wm.views.filterIsInstance<BubbleView>()
    }
}
