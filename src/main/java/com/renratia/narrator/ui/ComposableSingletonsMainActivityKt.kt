/*
 * Holds the app's reusable composable content blocks as fixed lambdas, so each block is created
 * once rather than on every recomposition. Three of them nest into the root content: a
 * right-to-left layout provider wraps a dark Material theme, which wraps Screen. The other blocks
 * are short Arabic text labels, plus a scrollable prompt text built from the current pair code.
 */
package com.renratia.narrator.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renratia.narrator.data.Store

internal object ComposableSingletonsMainActivityKt {
  internal val screen: @Composable () -> Unit = {
    Screen()
  }

  internal val themedScreen: @Composable () -> Unit = {
    MaterialTheme(colorScheme = darkColorScheme(background = Color(0xFF0E0E0E)), content = screen)
  }

  /**
   * Outermost wrapper of the root chain: it forces right-to-left layout for everything inside,
   * then hands off to the themed block, which in turn shows Screen.
   */
  internal val root: @Composable () -> Unit = {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, content = themedScreen)
  }

  /**
   * The RowScope receiver means this label can only be passed to a row-shaped content slot, and
   * the same holds for the other RowScope lambdas below.
   */
  internal val showBubbleLabel: @Composable RowScope.() -> Unit = {
    Text(text = "إظهار البابل", color = Color.White, fontSize = 14.sp)
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "حفظ")
  }

  internal val readingAppsTitle: @Composable () -> Unit = {
    Text(text = "تطبيقات القراءة")
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "تم")
  }

  internal val promptTitle: @Composable () -> Unit = {
    Text(text = "البرومبت")
  }

  /**
   * Caps the prompt at 420dp tall and scrolls anything longer, so a long prompt cannot push the
   * surrounding content off screen.
   */
  internal val promptBody: @Composable () -> Unit = {
    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
      // Reads Store.pairCode each time this block composes, so the prompt shows whatever code is
      // stored at that moment.
      Text(text = promptText(Store.pairCode), color = Color(0xFFDDDDDD), fontSize = 13.sp)
    }
  }

  internal val copyCodeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "انسخ الكود", color = Color.White, fontSize = 13.sp)
  }

  internal val promptLabel: @Composable RowScope.() -> Unit = {
    Text(text = "البرومبت", color = Color.White, fontSize = 13.sp)
  }

  internal val newCodeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "كود جديد", color = Color.White, fontSize = 13.sp)
  }

  internal val pickLabel: @Composable RowScope.() -> Unit = {
    Text(text = "اختار", color = Color.White, fontSize = 13.sp)
  }
}
