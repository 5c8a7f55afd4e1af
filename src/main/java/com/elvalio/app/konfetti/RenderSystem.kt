/*
 * Each render call first asks the emitter how many particles to add for the elapsed time. It then
 * moves every particle by a gravity and velocity step scaled to that time, removes the ones whose
 * life has run out or that fell below the view, and draws the rest rotated about their centres. A
 * new particle gets a random size, colour and shape from the lists, a random direction and speed
 * within the ranges, a start point in the position box and, with rotation on, a random spin. The
 * particles live in one list owned by this object.
 */
package com.elvalio.app.konfetti

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.elvalio.app.konfetti.emitters.StreamEmitter
import com.elvalio.app.konfetti.models.Shape
import com.elvalio.app.konfetti.models.Size
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Creates, moves and draws the particles of one [ParticleSystem]. Speeds are in pixels per frame
 * of 1/60 s, the time step in seconds.
 */
class RenderSystem(
    private val emitter: StreamEmitter,
    private val colors: List<Int>,
    private val shapes: List<Shape>,
    private val sizes: List<Size>,
    private val minAngle: Double,
    private val maxAngle: Double,
    private val minSpeed: Float,
    private val maxSpeed: Float,
    private val fadeOut: Boolean,
    private val timeToLive: Long,
    private val rotation: Boolean,
    private val minX: Float,
    private val maxX: Float,
    private val minY: Float,
    private val maxY: Float,
    private val density: Float,
    private val view: View
) {
    val createdAt = System.currentTimeMillis()

    private var enabled = true
    private val particles = mutableListOf<Particle>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = RectF()

    private class Particle(
        var x: Float, var y: Float, var vx: Float, var vy: Float,
        val sizePx: Float, val mass: Float, val color: Int, val shape: Shape,
        var angle: Float, val spin: Float, var lifeLeft: Float
    )

    /** Stops new particles; those already out fall and fade as usual. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * True only once emission has ended, through the emitter or setEnabled(false), and every
     * particle is gone.
     */
    fun isDoneEmitting(): Boolean = (emitter.isFinished() || !enabled) && particles.isEmpty()

    fun render(canvas: Canvas, deltaTime: Float) {
        if (enabled) {
            repeat(emitter.createParticles(deltaTime)) { particles.add(newParticle()) }
        }
        // The number of 1/60 s frames in this step; a deltaTime of 0.033 s gives about 2, so
        // motion keeps the same pace at any frame rate.
        val frames = deltaTime * 60
        val iterator = particles.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            // Each frame, gravity adds 0.01 times the size's mass to the downward speed, since y
            // grows downwards on a canvas.
            p.vy += 0.01f * p.mass * frames
            p.x += p.vx * frames
            p.y += p.vy * frames
            p.angle += p.spin * frames
            p.lifeLeft -= deltaTime * 1000
            // A particle counts as off the bottom once its top edge is a full particle size below
            // the view height; particles that leave at the sides or the top stay until their life
            // ends.
            if (p.lifeLeft <= 0 || p.y > view.height + p.sizePx) {
                iterator.remove()
                continue
            }
            paint.color = p.color
            // Alpha follows the share of life left; for example, 500 ms left of 2000 gives 255 *
            // 0.25 = 63. The clamp keeps the value within 0 to 255.
            if (fadeOut) paint.alpha = (255 * (p.lifeLeft / timeToLive).coerceIn(0f, 1f)).toInt()
            bounds.set(p.x, p.y, p.x + p.sizePx, p.y + p.sizePx)
            // save and restore limit each rotation to its own particle.
            canvas.save()
            canvas.rotate(p.angle, bounds.centerX(), bounds.centerY())
            p.shape.draw(canvas, paint, bounds)
            canvas.restore()
        }
    }

    private fun newParticle(): Particle {
        val size = sizes.random()
        // The angle is picked evenly in degrees and then converted; for example, a range of 0 to
        // 180 with a random draw of 0.5 gives 90, which is straight down.
        val angle = Math.toRadians(minAngle + Random.nextDouble() * (maxAngle - minAngle))
        val speed = minSpeed + Random.nextFloat() * (maxSpeed - minSpeed)
        // Size in dp times the display density gives pixels, so 16 dp at density 2 is 32 px. With
        // rotation on, the spin in degrees per frame is picked evenly from -5 to 5.
        return Particle(
            minX + Random.nextFloat() * (maxX - minX), minY + Random.nextFloat() * (maxY - minY),
            (cos(angle) * speed).toFloat(), (sin(angle) * speed).toFloat(),
            size.sizeInDp * density, size.mass, colors.random(), shapes.random(),
            0f, if (rotation) Random.nextFloat() * 10f - 5f else 0f, timeToLive.toFloat()
        )
    }
}
