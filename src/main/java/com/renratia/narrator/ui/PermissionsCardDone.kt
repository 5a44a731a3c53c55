/*
 * Sets the open flag to false when allDone is true; a false allDone never reopens it.
 */
package com.renratia.narrator.ui

import androidx.compose.runtime.MutableState

// Closes the permissions block once every ask has been answered.
internal fun permissionsCardDone(allDone: Boolean, open: MutableState<Boolean>) {
    if (allDone) open.value = false
}
