/*
 * Holds one shared MediaController to PlaybackService, built asynchronously the first time connect
 * is called, and sends every playback command through it. Until the controller arrives, play,
 * pause, skip and the other commands do nothing, while work passed to connect waits in a queue.
 * startBook loads a book's files as a playlist whose indexes map to 1-based parts.
 */
package com.renratia.narrator.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.renratia.narrator.data.Book
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

import java.io.File

/**
 * The app-side bridge to playback: a MediaController connected to PlaybackService's session.
 */
object Voice {
    /**
     * Volatile because connect reads it outside the lock and the listener sets it from another
     * thread.
     */
    @Volatile var controller: MediaController? = null
        private set
    private var future: ListenableFuture<MediaController>? = null
    private val pending = mutableListOf<(MediaController) -> Unit>()

    /** Connect (or reuse) the controller, then run [then] on it. Callbacks queued while
     *  connecting all run once the controller arrives. */
    fun connect(context: Context, then: (MediaController) -> Unit = {}) {
        // Fast path: once connected, the callback runs right away without taking the lock.
        controller?.let { then(it); return }
        synchronized(this) {
            // Checked again under the lock, in case the controller arrived after the fast path.
            controller?.let { then(it); return }
            pending += then
            // A build is already in flight, so the callback just waits in pending.
            if (future != null) return
            val app = context.applicationContext
            val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
            val f = MediaController.Builder(app, token).buildAsync()
            future = f
            // directExecutor runs the listener on whichever thread completes the future.
            f.addListener({
                try {
                    val c = f.get().also { controller = it }
                    // The queue is copied and cleared under the lock before the callbacks run, so each
                    // callback runs once.
                    val run = synchronized(this) { pending.toList().also { pending.clear() } }
                    run.forEach { it(c) }
                } catch (_: Exception) {
                    // controller could not be built: its queued work is dropped and the next connect
                    // builds again
                    synchronized(this) { future = null; pending.clear() }
                }
            }, MoreExecutors.directExecutor())
        }
    }

    fun isPlaying(): Boolean = controller?.isPlaying == true
    fun hasMedia(): Boolean = (controller?.mediaItemCount ?: 0) > 0

    /** Current reading position: 1-based chapter (part) and ms into it, or null with no
     *  player. Read live from the player. */
    fun position(): Pair<Int, Long>? = controller?.let {
        (it.currentMediaItemIndex + 1) to it.currentPosition.coerceAtLeast(0)
    }

    /** Connect (or reuse) the controller, then run [then] on it. Same as [connect]. */
    fun connectAnd(context: Context, then: (MediaController) -> Unit) = connect(context, then)

    /** Load a book's parts and start playing at [part] (1-based) / [ms]. */
    fun startBook(context: Context, book: Book, files: List<File>, part: Int, ms: Long, speed: Float) {
        if (files.isEmpty()) return
        connect(context) { c ->
            val start = (part - 1).coerceIn(0, files.size - 1)
            c.setMediaItems(files.map { MediaItem.fromUri(Uri.fromFile(it)) }, start, ms)
            c.setPlaybackParameters(PlaybackParameters(speed))
            // prepare comes before play so that the new items load.
            c.prepare()
            c.play()
        }
    }

    fun toggle() { controller?.let { if (it.isPlaying) it.pause() else it.play() } }
    fun play() { controller?.play() }
    fun pause() { controller?.pause() }

    fun skip(deltaMs: Long) {
        val c = controller ?: return
        val dur = c.duration
        // Example: at 55 s into a 60 s part, +30 s lands at 60 s, and at 5 s, -10 s lands at 0.
        // Duration is TIME_UNSET until it is known, and until then only the lower bound applies.
        val target = (c.currentPosition + deltaMs).coerceAtLeast(0)
        c.seekTo(if (dur != C.TIME_UNSET && dur > 0) target.coerceAtMost(dur) else target)
    }

    /** Seek to an explicit chapter (1-based) and offset; ignored if the chapter isn't loaded. */
    fun seekToPart(part: Int, ms: Long) {
        val c = controller ?: return
        val idx = (part - 1).coerceAtLeast(0)
        // A part beyond the loaded playlist is ignored without any error.
        if (idx < c.mediaItemCount) c.seekTo(idx, ms.coerceAtLeast(0))
    }

    fun setSpeed(speed: Float) { controller?.playbackParameters = PlaybackParameters(speed) }
}
