/*
 * Starts the app: on creation it connects Voice to this activity, then sets the Compose content to
 * AppRoot.
 */
package com.renratia.narrator.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.renratia.narrator.player.Voice

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Connect the voice player as soon as the activity starts.
        Voice.connect(this)
        setContent { AppRoot() }
    }
}
