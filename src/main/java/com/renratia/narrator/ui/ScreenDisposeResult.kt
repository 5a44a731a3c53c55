/*
 * Pairs a lifecycle owner with its observer as the result of a DisposableEffect.
 */
package com.renratia.narrator.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Stops observing the lifecycle when the screen leaves composition.
internal class ScreenDisposeResult(private val lifecycle: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() {
        // This must be the owner the observer was added to; otherwise the removal does nothing.
        lifecycle.lifecycle.removeObserver(observer)
    }
}
