/*
 * Voice drives the real PlaybackService through its MediaController, on small PCM WAV files.
 */
package com.renratia.narrator

import android.os.Looper
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renratia.narrator.data.Book
import com.renratia.narrator.player.Voice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class VoiceTest {
    @get:Rule val fresh = Fresh()
    private val book = Book("b")

    /** Loads two parts on a connected controller. Robolectric's audio track takes data at once, so a part
     *  repeats to keep playing. */
    private fun start(part: Int, ms: Long, speed: Float) {
        Voice.connect(fresh.app) { it.repeatMode = Player.REPEAT_MODE_ONE }
        idleUntil { Voice.controller != null }
        Voice.startBook(fresh.app, book, listOf(wav(fresh.app.cacheDir, "1.wav"), wav(fresh.app.cacheDir, "2.wav")), part, ms, speed)
    }

    @Test fun startBookLoadsThePartsAndPlays() {
        start(2, 1500, 1.5f)
        val c = Voice.controller!!
        assertEquals(listOf(2, 1, 1.5f, true), listOf(c.mediaItemCount, c.currentMediaItemIndex, c.playbackParameters.speed, c.playWhenReady))
        assertEquals(2 to 1500L, Voice.position())
        idleUntil { Voice.isPlaying() }
        Voice.startBook(fresh.app, book, emptyList(), 1, 0, 1f)
        assertEquals(2, c.mediaItemCount); assertTrue(Voice.hasMedia())
    }

    @Test fun seekSkipToggleAndSpeed() {
        start(1, 0, 1f)
        val c = Voice.controller!!
        idleUntil { Voice.isPlaying() }
        Voice.seekToPart(3, 0)
        assertEquals(0, c.currentMediaItemIndex)
        Voice.seekToPart(2, 500)
        assertEquals(2 to 500L, Voice.position())
        Voice.skip(-10_000)
        assertEquals(0L, c.currentPosition)
        idleUntil { c.duration > 0 }
        Voice.skip(60_000)
        assertEquals(c.duration, c.currentPosition)
        Voice.seekToPart(1, 0); Voice.setSpeed(2f)
        assertEquals(2f, c.playbackParameters.speed)
        idleUntil { Voice.isPlaying() }
        Voice.toggle()
        assertFalse(c.playWhenReady)
        Voice.toggle()
        assertTrue(c.playWhenReady)
    }

    @Test fun callbacksQueuedWhileConnectingRunOnce() {
        val runs = mutableListOf<String>()
        Voice.connect(fresh.app) { runs += "a" }
        Voice.connectAnd(fresh.app) { runs += "b" }
        idleUntil { Voice.controller != null }
        Voice.connect(fresh.app) { runs += "c" }
        assertEquals(listOf("a", "b", "c"), runs)
    }

    @Test fun aFailedConnectionIsBuiltAgainOnTheNextConnect() {
        val runs = mutableListOf<String>()
        fresh.bind(false)
        Voice.connect(fresh.app) { runs += "a" }
        shadowOf(Looper.getMainLooper()).idle()
        fresh.bind(true)
        Voice.connect(fresh.app) { runs += "b" }
        idleUntil { Voice.controller != null }
        assertEquals(listOf("b"), runs)
    }

    @Test fun taskRemovalStopsTheServiceUnlessAQueuePlays() {
        start(1, 0, 1f)
        idleUntil { Voice.isPlaying() }
        fresh.service.onTaskRemoved(null)
        assertFalse(shadowOf(fresh.service).isStoppedBySelf)
        Voice.pause()
        idleUntil { fresh.service.onTaskRemoved(null); shadowOf(fresh.service).isStoppedBySelf }
    }
}
