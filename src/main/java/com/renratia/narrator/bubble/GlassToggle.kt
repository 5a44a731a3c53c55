/*
 * Draws a fixed 34×20dp switch whose track colour and knob position both follow a progress value
 * between 0 (off) and 1 (on). Changing checked animates progress toward the new end over 160 ms,
 * while settle jumps straight to the end. Every ACTION_UP flips checked, calls onChange with the
 * new state and then performClick; all other events are consumed without effect.
 */
package com.renratia.narrator.bubble

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/** A hand-drawn glass toggle: dark pill at rest, green when on. */
@SuppressLint("ViewConstructor")
class GlassToggle(context: Context) : View(context) {

    var checked: Boolean = false
        set(v) { if (field != v) { field = v; slide(); invalidate() } }
    var onChange: ((Boolean) -> Unit)? = null

    private val d = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knob = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    // the knob slides between off (0) / on (1) — animated, not a jump
    private var progress = if (checked) 1f else 0f
    private var anim: ValueAnimator? = null
    private val rect = RectF()
    private val w = 34f * d
    private val h = 20f * d

    /**
     * Snaps the knob and colour to the checked state at once, bypassing the slide animation.
     */
    fun settle() { progress = if (checked) 1f else 0f; invalidate() }

    private fun slide() {
        // Cancels the running slide and animates from the current progress, so a quick second
        // toggle reverses mid-slide instead of jumping.
        anim?.cancel()
        anim = ValueAnimator.ofFloat(progress, if (checked) 1f else 0f).apply {
            duration = 160; interpolator = Motion.ease()
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    init { setWillNotDraw(false) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(w.toInt(), h.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, w, h)
        // track lerps between the off and on colours as it slides
        val off = 0xff3c4249.toInt()
        val on = 0xff30d158.toInt()
        // Each channel is interpolated linearly and alpha is left opaque; e.g. at progress 0.5 red
        // is 60 + (48 − 60) × 0.5 = 54.
        track.color = Color.rgb(
            (Color.red(off) + (Color.red(on) - Color.red(off)) * progress).toInt(),
            (Color.green(off) + (Color.green(on) - Color.green(off)) * progress).toInt(),
            (Color.blue(off) + (Color.blue(on) - Color.blue(off)) * progress).toInt()
        )
        canvas.drawRoundRect(rect, h / 2, h / 2, track)
        // The knob radius leaves a 2.5dp margin inside the track's half-height.
        val kr = h / 2 - 2.5f * d                         // knob radius
        val left = h / 2                                  // knob center at rest (off)
        val right = w - h / 2                             // knob center at full (on)
        // The knob centre travels from 10dp to 24dp, e.g. 17dp at progress 0.5.
        val cx = left + (right - left) * progress
        canvas.drawCircle(cx, h / 2, kr, knob)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            checked = !checked
            // onChange runs only for flips made by touch; setting checked from code does not call
            // it.
            onChange?.invoke(checked)
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
}
