/*
 * Hosts the ExoPlayer and its MediaSession in a media service that controllers such as Voice reach
 * by component name. onCreate builds both, onGetSession hands every controller the same session,
 * and onDestroy releases them.
 */
package com.renratia.narrator.player

import android.content.Intent

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    private var player: ExoPlayer? = null
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // A small buffer for local files: 8s minimum, 20s ceiling.
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 8_000,
                /* maxBufferMs = */ 20_000,
                /* bufferForPlaybackMs = */ 300,
                /* bufferForPlaybackAfterRebufferMs = */ 600,
            ).build()
        // With this load control, playback starts once 300 ms is buffered, or once 600 ms is
        // buffered after a stall.
        val p = ExoPlayer.Builder(this).setLoadControl(load).build()
        // With handleAudioFocus set to true, the player requests audio focus when it plays and
        // reacts when another app takes it.
        p.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
            /* handleAudioFocus = */ true,
        )
        p.setHandleAudioBecomingNoisy(true) // unplugging headphones pauses playback
        session = MediaSession.Builder(this, p).build()
        player = p
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /** Swiping the app out of recents: keep playing if we're playing, stop if we're not. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val p = player
        // The service stays alive only while playback is requested and a queue is loaded.
        // Otherwise it stops along with the task.
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // The player is released through the session that wraps it, before the session itself.
        session?.run { player.release(); release() }
        session = null
        player = null
        super.onDestroy()
    }
}
