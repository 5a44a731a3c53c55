/*
 * The root content that MainActivity sets: the right-to-left, dark-themed Screen.
 */
package com.renratia.narrator.ui

import androidx.compose.runtime.Composable

@Composable
fun AppRoot() = ComposableSingletonsMainActivityKt.root()
