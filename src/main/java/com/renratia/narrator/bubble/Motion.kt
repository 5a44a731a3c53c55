/*
 * The shared easing of the bubble's controls: a fresh ease-out interpolator for every animator.
 */
package com.renratia.narrator.bubble

import android.animation.TimeInterpolator
import android.view.animation.DecelerateInterpolator

object Motion {
    fun ease(): TimeInterpolator = DecelerateInterpolator()
}
