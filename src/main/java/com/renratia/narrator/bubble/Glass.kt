/*
 * Supplies shared styling: cached typefaces and builders for panel and sheet drawables. font maps
 * a requested weight onto one of three bundled font resources and stores the result in a
 * process-wide map. surface and sheet convert dp to pixels with the context's density and return a
 * new drawable on every call.
 */
package com.renratia.narrator.bubble

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import androidx.core.content.res.ResourcesCompat
import com.renratia.narrator.R

/** Shared "glass" surface styling. */
object Glass {

    // Bundled Cairo fonts (cairo_400/600/700 in res/font), cached per weight.
    // Falls back to the system default if loading fails.
    private val fonts = HashMap<Int, Typeface>()
    /**
     * The cache key is the requested weight, so 650 maps to cairo_600, and 800 is stored
     * separately from 700 even though both use cairo_700.
     */
    fun font(ctx: Context, weight: Int = 400): Typeface {
        return fonts.getOrPut(weight) {
            val res = when {
                weight >= 700 -> R.font.cairo_700
                weight >= 600 -> R.font.cairo_600
                else -> R.font.cairo_400
            }
            runCatching { ResourcesCompat.getFont(ctx, res) }
                .getOrNull() ?: Typeface.DEFAULT
        }
    }

    private fun px(ctx: Context, v: Float) = v * ctx.resources.displayMetrics.density

    /** Flat rounded panel: solid fill + optional hairline stroke. */
    fun surface(ctx: Context, radiusDp: Float, fill: Int, stroke: Int = 0, strokeDp: Float = 1f) =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = px(ctx, radiusDp)
            setColor(fill)
            if (stroke != 0)
                // A stroke colour of 0 means no outline. The width rounds down but stays at least
                // 1 px, so a 0.3dp hairline at density 2 is still drawn.
                setStroke(px(ctx, strokeDp).toInt().coerceAtLeast(1), stroke)
        }

    /** Vertical bottom-sheet gradient with a hairline stroke. */
    fun sheet(ctx: Context) = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(0xff252c35.toInt(), 0xff12161c.toInt())
    ).apply {
        cornerRadius = px(ctx, 22f)
        setStroke(1, 0x3affffff)
    }
}
