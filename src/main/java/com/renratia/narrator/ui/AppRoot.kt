/*
 * The root content that MainActivity sets: the first commit's root chain (right-to-left, dark theme, Screen).
 */
package com.renratia.narrator.ui

import androidx.compose.runtime.Composable

@Composable
fun AppRoot() = ComposableSingletonsMainActivityKt.lambda1759390353()
