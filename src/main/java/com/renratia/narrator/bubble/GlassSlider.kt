/*
 * Draws a horizontal slider whose value in 0..1 places the knob between two 11dp insets, with the
 * track filled from the left inset up to the knob. A touch down grows the knob through a short
 * animator and jumps the value to the finger, moves keep following it, and up or cancel shrinks
 * the knob back. setFromX calls onChange only when the value actually changes. Setting value from
 * code clamps and repaints without calling onChange.
 */
package com.renratia.narrator.bubble

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/** A hand-drawn glass slider: hairline track, filled up to the knob, gliding knob. */
@SuppressLint("ViewConstructor")
class GlassSlider(context: Context) : View(context) {

    private val d = resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private val knob = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xffdce0e4.toInt() }
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x40000000 } // soft shadow
    private val rect = RectF()
    private val knobR = 7.5f * d
    private var knobScale = 1f    // springs up when grabbed, back on release

    var value: Float = 0.5f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    var onChange: ((Float) -> Unit)? = null

    init { setWillNotDraw(false) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is forced to 26dp while the width still follows the parent's spec, so the track
        // stretches with the layout.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((26 * d).toInt(), MeasureSpec.EXACTLY))
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        val startX = 11f * d
        val endX = width - 11f * d
        // When the view is narrower than the two insets there is no track length, so nothing is
        // drawn; setFromX returns early for the same reason.
        if (endX <= startX) return
        val h = 3.5f * d
        rect.set(startX, cy - h / 2, endX, cy + h / 2)
        track.color = 0x38ffffff
        canvas.drawRoundRect(rect, h / 2, h / 2, track)          // track
        // E.g. startX 22, endX 222 and value 0.25 put the knob at x = 72.
        val kx = startX + (endX - startX) * value
        rect.set(startX, cy - h / 2, kx, cy + h / 2)
        track.color = 0xe0ffffff.toInt()
        canvas.drawRoundRect(rect, h / 2, h / 2, track)         // filled portion
        val r = knobR * knobScale
        canvas.drawCircle(kx, cy + d, r + 1.5f * d, halo)        // drop shadow
        canvas.drawCircle(kx, cy, r, knob)                       // knob
    }

    private var held = false
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { held = true; growKnob(1.18f); setFromX(event.x) }
            MotionEvent.ACTION_MOVE -> setFromX(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                held = false; growKnob(1f)
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    private fun growKnob(to: Float) {
        // Starts from the current scale, so a release during the grow animation shrinks from
        // wherever the knob had reached.
        ValueAnimator.ofFloat(knobScale, to).apply {
            duration = 90
            interpolator = Motion.ease()
            addUpdateListener { knobScale = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    private fun setFromX(x: Float) {
        val startX = 11f * d
        val endX = width - 11f * d
        if (endX <= startX) return
        // Finger positions beyond either inset clamp to 0 or 1.
        val v = ((x - startX) / (endX - startX)).coerceIn(0f, 1f)
        if (v != value) { value = v; onChange?.invoke(v) }
    }
}
