/*
 * Draws a single particle into square bounds as a rectangle, an oval or a drawable, taking colour
 * and alpha from the paint the caller passes in.
 */
package com.elvalio.app.konfetti.models

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * How one particle is drawn into the square [bounds].
 */
interface Shape {
    fun draw(canvas: Canvas, paint: Paint, bounds: RectF)

    object Square : Shape {
        override fun draw(canvas: Canvas, paint: Paint, bounds: RectF) {
            canvas.drawRect(bounds, paint)
        }
    }

    object Circle : Shape {
        override fun draw(canvas: Canvas, paint: Paint, bounds: RectF) {
            canvas.drawOval(bounds, paint)
        }
    }

    /**
     * A drawable, painted in the particle's colour when [tint] is set, and turned by [rotation]
     * degrees.
     */
    class DrawableShape(val drawable: Drawable, val tint: Boolean = true, val rotation: Float = 0f) : Shape {
        override fun draw(canvas: Canvas, paint: Paint, bounds: RectF) {
            // SRC_IN keeps the drawable's outline but replaces its colours with the paint colour;
            // without tint, any filter left by an earlier draw is cleared.
            drawable.colorFilter = if (tint) PorterDuffColorFilter(paint.color, PorterDuff.Mode.SRC_IN) else null
            drawable.alpha = paint.alpha
            // Bounds are truncated to whole pixels, so a left edge of 10.7 becomes 10.
            drawable.setBounds(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt())
            // Saving before the rotation and restoring after it keeps the turn from carrying over
            // to later drawing on this canvas.
            canvas.save()
            canvas.rotate(rotation, bounds.centerX(), bounds.centerY())
            drawable.draw(canvas)
            canvas.restore()
        }
    }
}
