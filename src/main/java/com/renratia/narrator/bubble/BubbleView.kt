/*
 * Draws a fixed-size floating pill and turns touches on it into tap, double-tap and drag
 * callbacks. The pill has a drop shadow, a gradient body, a hairline ring, the page text near the
 * left and a play or pause glyph near the right. Setting pageText or playing to a new value starts
 * a short ValueAnimator that drives numberAlpha or glyphScale. Each animation frame invalidates
 * the view, so onDraw paints with the current value. Every touch event goes first to onTouchAny,
 * then to the GestureDetector for taps, then to the down/move/up tracking that reports drag
 * deltas.
 */
package com.renratia.narrator.bubble

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.abs

/**
 * Floating glass pill bubble: page number on the left, a play/pause glyph on
 * the right. Play and pause are distinct shapes, so the state reads without colour.
 */
@SuppressLint("ViewConstructor")
class BubbleView(context: Context) : View(context) {

    /**
     * Pixels per dp; every size below is given in dp and multiplied by this.
     */
    private val d = resources.displayMetrics.density
    /**
     * The pill size is fixed: onMeasure ignores the parent's specs and always reports it, e.g.
     * 96×44 px at density 1 or 288×132 px at density 3.
     */
    private val pillW = 96f * d
    private val pillH = 44f * d
    /**
     * Half the height, so both ends of the rounded rect become full semicircles.
     */
    private val radius = pillH / 2f
    private val rect = RectF()

    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x38000000 }
    private val body = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = 0x47ffffff; strokeWidth = 1f * d
    }

    // transient feedback: state-swap pop + number crossfade
    private var glyphScale = 1f
    private var numberAlpha = 1f

    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xfff7fafc.toInt()
    }
    private val number = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Glass.font(context, 700)
        textSize = 17f * d
    }
    private val path = Path()

    /**
     * The setter ignores an unchanged value, so repeating the same text neither restarts the fade
     * nor repaints.
     */
    var pageText: String = "—"
        set(value) { if (field != value) { field = value; fadeNumber(); invalidate() } }

    /**
     * True selects the pause glyph and false the play glyph; as with pageText, only a real change
     * pulses and repaints.
     */
    var playing: Boolean = false
        set(value) { if (field != value) { field = value; pulseGlyph(); invalidate() } }

    // Fired only AFTER a real tap/double-tap is confirmed — never on the first tap
    // of a pair, so a double-tap can't also fire single-tap.
    var onTap: (() -> Unit)? = null
    var onDoubleTap: (() -> Unit)? = null

    // Invoked on every touch event the bubble receives.
    var onTouchAny: (() -> Unit)? = null

    // Drag-to-move, reported as deltas from the down point.
    var onDragStart: (() -> Unit)? = null
    var onDragMove: ((dx: Float, dy: Float) -> Unit)? = null   // total delta from down
    var onDragEnd: (() -> Unit)? = null

    /**
     * The detector handles only the confirmed single tap and the double tap, but it still needs
     * every event from onTouchEvent, including the down, to time them.
     */
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean { onTap?.invoke(); return true }
        override fun onDoubleTap(e: MotionEvent): Boolean { onDoubleTap?.invoke(); return true }
    })

    /** Ends any running feedback animation state and repaints. */
    fun settle() {
        glyphScale = 1f; numberAlpha = 1f
        invalidate()
    }

    init {
        isClickable = true
        setLayerType(LAYER_TYPE_HARDWARE, null)
        // The gradient spans exactly pillH from top to bottom and is built once, because the pill
        // size never changes.
        body.shader = LinearGradient(
            0f, 0f, 0f, pillH, intArrayOf(0x66222a33, 0x8c15191e.toInt()),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(pillW.toInt(), pillH.toInt())
    }

    private fun pulseGlyph() {
        ValueAnimator.ofFloat(0.84f, 1f).apply {
            duration = 160; interpolator = Motion.ease()
            addUpdateListener { glyphScale = it.animatedValue as Float; invalidate() }
        }.start()
    }

    /**
     * Drops the text to 45% opacity and brings it back over 90 ms, which reads as a quick
     * crossfade when the number changes.
     */
    private fun fadeNumber() {
        ValueAnimator.ofFloat(0.45f, 1f).apply {
            duration = 90; interpolator = Motion.ease()
            addUpdateListener { numberAlpha = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onDraw(canvas: Canvas) {
        rect.set(0f, 0f, pillW, pillH)
        // The shadow rect is shifted 2dp down at the top and 3dp at the bottom, so it is 1dp
        // taller and shows mainly below the pill's lower edge.
        canvas.drawRoundRect(RectF(rect.left, rect.top + 2 * d, rect.right, rect.bottom + 3 * d), radius, radius, shadow)
        canvas.drawRoundRect(rect, radius, radius, body)
        // The ring is inset by half its 1dp stroke, so the whole hairline lies inside the view
        // bounds and is not clipped.
        canvas.drawRoundRect(
            RectF(rect.left + d / 2, rect.top + d / 2, rect.right - d / 2, rect.bottom - d / 2),
            radius, radius, ring
        )

        // The glyph centre sits 28dp in from the right edge, leaving the left side for the text
        // centred at 30dp.
        val cx = pillW - 28f * d
        val cy = pillH / 2f
        // At density 2 and rest, s is 18 px, so the glyph is 36 px tall; at the pulse start (0.84)
        // s is about 15 px.
        val s = 9f * d * glyphScale        // half-size of the glyph, pulses on change
        if (playing) {                     // pause  ❚❚
            // Bar width, gap and corner radius all scale with s, so both bars pulse together; each
            // bar is 0.42s wide with 0.6s between them.
            val bw = s * 0.42f
            val gap = s * 0.3f
            val r = bw * 0.45f
            canvas.drawRoundRect(RectF(cx - gap - bw, cy - s, cx - gap, cy + s), r, r, glyph)
            canvas.drawRoundRect(RectF(cx + gap, cy - s, cx + gap + bw, cy + s), r, r, glyph)
        } else {                           // play  ▶
            // The shared path is reset every frame so segments from earlier frames don't
            // accumulate.
            path.reset()
            // The tip reaches 0.95s right while the base sits 0.55s left, so the triangle's
            // centroid lands at cx − 0.05s, close to cx.
            path.moveTo(cx - s * 0.55f, cy - s)
            path.lineTo(cx + s * 0.95f, cy)
            path.lineTo(cx - s * 0.55f, cy + s)
            path.close()
            canvas.drawPath(path, glyph)
        }

        // Alpha is set from numberAlpha every frame; e.g. 0.45 gives 114, and coerceIn keeps the
        // value inside the paint's 0–255 range.
        number.alpha = (numberAlpha * 255).toInt().coerceIn(0, 255)
        // Ascent is negative and descent positive, so subtracting their average from cy puts the
        // text's vertical middle on the pill's centre line.
        val ty = cy - (number.descent() + number.ascent()) / 2
        // The paint uses Align.CENTER, so the text is centred horizontally on x = 30dp.
        canvas.drawText(pageText, 30f * d, ty, number)
    }

    private var downRawX = 0f
    private var downRawY = 0f
    private var dragging = false
    /**
     * Minimum movement in pixels before a press counts as a drag; smaller jitter is still left to
     * the detector as a possible tap.
     */
    private val slop = ViewConfiguration.get(context).scaledTouchSlop

    // Tap (single/double) via the detector; drag via raw-coordinate deltas from the
    // down point, so moving the window doesn't make the gesture chase it.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        onTouchAny?.invoke()
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clearing dragging makes each new press start as a possible tap.
                downRawX = event.rawX; downRawY = event.rawY; dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // A drag starts once either axis passes slop, e.g. with slop 16 px a move of (10,
                // 20) starts it; onDragStart fires once per press.
                if (!dragging && (abs(dx) > slop || abs(dy) > slop)) {
                    dragging = true; onDragStart?.invoke()
                }
                // Each move reports the total delta from the down point, not the step since the
                // last move, so the slop distance already travelled is included.
                if (dragging) onDragMove?.invoke(dx, dy)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // onDragEnd fires only for presses that became drags; CANCEL ends a drag too, so a
                // drag interrupted by the system still closes.
                if (dragging) onDragEnd?.invoke()
                dragging = false
            }
        }
        // Returning true for every event, including DOWN, keeps the rest of the gesture coming to
        // this view.
        return true
    }
}
